/*
 * A FrameLayout standing for one item on a page, described by pageIndex, typeOf and its values,
 * that forwards taps to its PDFRendererFragment. onTouch turns a finger-up into performClick.
 * performClick picks the fragment call by typeOf: a self-report popup for the page, a collection
 * named by defaultValue, a video from defaultValue, or a glossary popup placed with this view's
 * layout params. While parentFragment is null, performClick does nothing and returns false.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class ActivityViewGroup(context: Context) : FrameLayout(context), View.OnTouchListener {

    var parentFragment: PDFRendererFragment? = null

    var pageIndex: Int = 0
    var guid: String = ""
    var typeOf: String = ""
    var inputID: String = ""
    var defaultValue: String = ""
    var glossaryTerm: String? = ""

    /**
     * Every touch event is consumed, but only ACTION_UP leads to a click.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {

        if (event?.action == KeyEvent.ACTION_UP) {
            var result = false
            // A Back key-up is caught here, before the input method handles it, and closes the
            // keyboard through the fragment instead.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                result = true
                parentFragment?.dismissKeyboardAndClearFocus()
            }
            return result
        }

        return super.dispatchKeyEventPreIme(event)
    }

    override fun performClick(): Boolean {
        //Do what it normally does i.e. eg. sound
        super.performClick()

        var result = false

        if (parentFragment != null) {
            result = true
            // An unrecognised typeOf sets result back to false, so the click counts as unhandled.
            // A null glossaryTerm is passed on as an empty string.
            when(this.typeOf) {
                "selfreport" -> {
                    parentFragment?.renderActivityPopUp(pageIndex)
                }
                "diagram" -> {
                    parentFragment?.makeCollectionNamed(defaultValue)
                }
                "video" -> parentFragment?.playVideo(defaultValue)
                "glossary" -> {
                    if (glossaryTerm == null) {
                        parentFragment?.renderGlossaryPopUp("", this.layoutParams)
                    }
                    else {
                        parentFragment?.renderGlossaryPopUp(glossaryTerm!!, this.layoutParams)
                    }
                }
                else -> result = false
            }
        }

        return result
    }
}
