/*
 * Lets the user edit one of two gradient colors held in DiagramEditorStackPropertyController
 * through four channel seek bars. On creation the dialog copies the chosen stored color into a
 * working value and moves the bars to its channels. Each bar change rebuilds that working value
 * and repaints a preview view. Nothing is written back until Apply is pressed, which stores the
 * value and notifies a ShapeGradientFragment parent; closing, or releasing a touch outside the
 * centered panel, drops the edit.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.dalrelix.talrorex.colorsystemandroid.misc.getColorComponents
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

/**
 * The flag selects gradientColor1 when true and gradientColor2 when false, both when loading and
 * when saving.
 */
class GradientColorPickerDialog(
        context: Context,
        private val parentFragment: Fragment,
        private val _isColor1: Boolean
) : Dialog(context), android.view.View.OnClickListener, android.widget.SeekBar.OnSeekBarChangeListener {

    /**
     * Working copy of the color being edited; only Apply copies it out to the controller.
     */
    private var _color = Color.BLACK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_gradient_color_picker)

        val applyButton = findViewById<android.widget.Button>(R.id.gradientColorPickerApplyButton)
        applyButton.setOnClickListener(this)

        val closeButton = findViewById<android.widget.ImageButton>(R.id.gradientColorPickerCloseButton)
        closeButton.setOnClickListener(this)

        val redSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerRedSeekBar)
        redSeekBar.setOnSeekBarChangeListener(this)

        val blueSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerBlueSeekBar)
        blueSeekBar.setOnSeekBarChangeListener(this)

        val greenSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerGreenSeekBar)
        greenSeekBar.setOnSeekBarChangeListener(this)

        val alphaSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerAlphaSeekBar)
        alphaSeekBar.setOnSeekBarChangeListener(this)

        // Runs after all listeners are attached, so the progress assignments inside can reach
        // onProgressChanged and refresh the preview.
        updateColorPicker()
    }

    private fun updateColorPicker() {
        // _color must be loaded before any bar moves, because onProgressChanged rebuilds the color
        // from the current _color components.
        _color = if (_isColor1) {
            DiagramEditorStackPropertyController.gradientColor1
        } else {
            DiagramEditorStackPropertyController.gradientColor2
        }

        // Components are read as alpha, red, green, blue at indexes 0 to 3, matching the argument
        // order of Color.argb below.
        val components = getColorComponents(_color)

        val redSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerRedSeekBar)
        redSeekBar.progress = components[1].toInt()

        val blueSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerBlueSeekBar)
        blueSeekBar.progress = components[3].toInt()

        val greenSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerGreenSeekBar)
        greenSeekBar.progress = components[2].toInt()

        val alphaSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerAlphaSeekBar)
        alphaSeekBar.progress = components[0].toInt()
    }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        val linearLayout = findViewById<android.widget.LinearLayout>(R.id.gradientColorPickerLinearLayout)
        // Left edge of the panel, assuming it is horizontally centered; for a 1080 px wide screen
        // and an 800 px panel, x is 140 and the panel spans 140 to 940.
        val x = (width - linearLayout.width) / 2

        // Dismiss when a touch is released outside the centered layout
        if (event.action == android.view.MotionEvent.ACTION_UP) {
            val rect = android.graphics.Rect()
            window?.decorView?.getWindowVisibleDisplayFrame(rect)
            // The visible frame's top inset is added before halving, so y equals the centered
            // offset plus half the inset; with a 2000 px screen, a 1000 px panel and an 80 px
            // inset, y is 540.
            val y = (height - linearLayout.height + rect.top) / 2
            if (event.rawX < x || event.rawX > x + linearLayout.width || event.rawY > linearLayout.height + y || event.rawY < y) {
                this.dismiss()
                return true
            }
        }
        // Every touch is consumed, whether or not it dismissed the dialog.
        return true
    }

    override fun onClick(v: android.view.View?) {
        val closeButton = findViewById<android.widget.ImageButton>(R.id.gradientColorPickerCloseButton)
        val applyButton = findViewById<android.widget.Button>(R.id.gradientColorPickerApplyButton)

        if (v == closeButton) {
            this.dismiss()
        } else if (v == applyButton) {
            // Bar edits are committed only here, into the controller property that the flag picks.
            if (_isColor1) {
                DiagramEditorStackPropertyController.gradientColor1 = _color
            } else {
                DiagramEditorStackPropertyController.gradientColor2 = _color
            }

            // Other parent fragments get no callback, though the stored value is still updated.
            if (parentFragment is ShapeGradientFragment) {
                parentFragment.gradientColorChanged(_isColor1, _color)
            }

            this.dismiss()
        }
    }

    override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
        val redSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerRedSeekBar)
        val greenSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerGreenSeekBar)
        val blueSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerBlueSeekBar)
        val alphaSeekBar = findViewById<android.widget.SeekBar>(R.id.gradientColorPickerAlphaSeekBar)

        // fromUser is not checked, so progress set by updateColorPicker rebuilds the color too.
        val c = getColorComponents(_color)

        if (seekBar == redSeekBar) {
            // Only the moved channel takes the progress value; the other three come from the
            // current color. Progress goes straight into Color.argb, so each bar's range has to
            // match the 0 to 255 channel range.
            _color = Color.argb(c[0].toInt(), progress, c[2].toInt(), c[3].toInt())
        } else if (seekBar == greenSeekBar) {
            _color = Color.argb(c[0].toInt(), c[1].toInt(), progress, c[3].toInt())
        } else if (seekBar == blueSeekBar) {
            _color = Color.argb(c[0].toInt(), c[1].toInt(), c[2].toInt(), progress)
        } else if (seekBar == alphaSeekBar) {
            _color = Color.argb(progress, c[1].toInt(), c[2].toInt(), c[3].toInt())
        }

        val colorPreview = findViewById<android.view.View>(R.id.gradientColorPickerColorPreview)
        colorPreview.setBackgroundColor(_color)
    }

    /**
     * Required by the listener interface; dragging needs no start or stop handling.
     */
    override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {
    }

}
