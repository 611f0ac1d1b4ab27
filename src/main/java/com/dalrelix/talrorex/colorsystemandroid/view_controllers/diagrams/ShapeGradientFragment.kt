/*
 * Lets the user edit a two-color gradient: two buttons each show one color and open a
 * GradientColorPickerDialog, and a CircularGradientSlider shows both colors. The host Context must
 * implement both ShapeGradientInterface and the slider's event listener, or attaching and view
 * creation throw. After the slider's first layout pass, the gradient colors stored in
 * DiagramEditorStackPropertyController are pushed through gradientColorChanged. Each color change
 * repaints the matching button, updates the slider, and then notifies the host through
 * gradientChanged.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.Button

import androidx.fragment.app.Fragment

import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

class ShapeGradientFragment : Fragment(), View.OnClickListener {
    interface ShapeGradientInterface {
        fun gradientChanged()
    }
    /**
     * Null until onAttach runs, then it holds the host Context, so it is read with a safe call.
     */
    private var _listener: ShapeGradientInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ShapeGradientInterface, or attaching fails with a
        // RuntimeException, so this fragment can only sit under such a host.
        if (context is ShapeGradientInterface) {
            _listener = context
        } else {
            throw RuntimeException("$context must implement ShapeGradientInterface")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shape_gradient, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.shapeGradientFragmentColor1Button).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.shapeGradientFragmentColor2Button).setOnClickListener(this)
        val parentContext = context ?: throw RuntimeException("ShapeGradientFragment context is null")
        // Slider range moves are reported straight to the host Context, not to this fragment, so
        // the host must also implement OnCircularGradientSliderEventListener.
        if (parentContext !is CircularGradientSlider.OnCircularGradientSliderEventListener) {
            throw RuntimeException("$context must implement OnCircularGradientSliderEventListener in DiagramEditorScreen")
        }
        requireView().findViewById<CircularGradientSlider>(R.id.fragmentShapeGradientCircularSlider).setOnSliderRangeMovedListener(parentContext)

        // wait until the circular slider has been laid out before applying the gradient colors
        val slider = requireView().findViewById<CircularGradientSlider>(R.id.fragmentShapeGradientCircularSlider)
        slider.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the stored colors are applied only on the
                // first layout. Without this, every later layout would reset the buttons and
                // slider and call gradientChanged again.
                requireView().findViewById<CircularGradientSlider>(R.id.fragmentShapeGradientCircularSlider).viewTreeObserver.removeOnGlobalLayoutListener(this)
                val color1 = DiagramEditorStackPropertyController.gradientColor1
                val color2 = DiagramEditorStackPropertyController.gradientColor2
                // Color1 is applied before color2, so the host receives gradientChanged twice
                // during this initial setup.
                gradientColorChanged(true, color1)
                gradientColorChanged(false, color2)
            }
        })
    }

    override fun onClick(v: View?) {
        // Only the two color buttons react; each is compared by reference to the view found in the
        // current layout.
        if ((v == requireView().findViewById<Button>(R.id.shapeGradientFragmentColor1Button))
            || (v == requireView().findViewById<Button>(R.id.shapeGradientFragmentColor2Button))) {
            val parentContext = context ?: throw RuntimeException("ShapeColorPickerFragment context is null")
            // The third argument is true for the first button and false for the second, matching
            // the isColor1 flag of gradientColorChanged; this fragment is passed to the dialog.
            val gradientDialog = GradientColorPickerDialog(
                parentContext,
                this,
                (v == requireView().findViewById<Button>(R.id.shapeGradientFragmentColor1Button)))
            // requestWindowFeature has to run before setContentView, so the title is removed
            // first.
            gradientDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            gradientDialog.setCancelable(true)
            gradientDialog.setContentView(R.layout.dialog_gradient_color_picker)
            gradientDialog.show()
        }
    }

    /**
     * isColor1 selects which button and which end of the slider take the new color. The view must
     * already exist, or requireView throws, and each button background must be a GradientDrawable,
     * or the cast throws.
     */
    fun gradientColorChanged(isColor1: Boolean, color: Int) {
        // update the color button


        if (isColor1) {
            val buttonBackground: GradientDrawable = requireView().findViewById<Button?>(R.id.shapeGradientFragmentColor1Button).background as GradientDrawable
            buttonBackground.setColor(color)
            requireView().findViewById<Button?>(R.id.shapeGradientFragmentColor1Button).background = buttonBackground
            requireView().findViewById<CircularGradientSlider>(R.id.fragmentShapeGradientCircularSlider).setColor1(color)

        } else {
            val buttonBackground: GradientDrawable = requireView().findViewById<Button?>(R.id.shapeGradientFragmentColor2Button).background as GradientDrawable
            buttonBackground.setColor(color)
            requireView().findViewById<Button?>(R.id.shapeGradientFragmentColor2Button).background = buttonBackground
            requireView().findViewById<CircularGradientSlider>(R.id.fragmentShapeGradientCircularSlider).setColor2(color)
        }

        // Copying the property into a local val lets the null check and the call use one value.
        val listener = _listener
        listener?.gradientChanged()
    }
}
