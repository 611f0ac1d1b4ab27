/*
 * Dismisses the glossary dialog when a finger lifts outside a rectangle, assumed centred on the
 * screen, that is built from the main layout's size and the display's pixel metrics.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.widget.RelativeLayout

import edu.talrorex.colorsystem.R

import org.jetbrains.anko.windowManager

class GlossaryDialog(context: Context): Dialog(context) {

    override fun onTouchEvent(event: MotionEvent): Boolean {

        val dialogWidth = findViewById<RelativeLayout>(R.id.dialogGlossaryMainRelativeLayout).width
        val dialogHeight = findViewById<RelativeLayout>(R.id.dialogGlossaryMainRelativeLayout).height
        val metrics = DisplayMetrics()
        context.windowManager.getDefaultDisplay().getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // The dialog is assumed to be horizontally centred. For example, a 1080 px display and an
        // 800 px layout give an offset of 140, so a lift at rawX below 140 or above 940 dismisses.
        val horizontalOffset = (width - dialogWidth) / 2
        // The vertical band is the centred position moved down by a further fixed 30 pixels.
        val verticalOffset = (height - dialogHeight) / 2 + 30
        if (event.action == MotionEvent.ACTION_UP) {
            if (event.rawX > (dialogWidth + horizontalOffset) || event.rawX < horizontalOffset) {
                dismiss() //dismiss if touching outside dialog
                return true
            }
            if (event.rawY > (dialogHeight + verticalOffset) || event.rawY < verticalOffset) {
                dismiss() //dismiss if touching outside dialog
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
