/*
 * Lets the user pick a shape color from a vertical list and set its opacity with a seek bar,
 * storing both in DiagramEditorStackPropertyController. The parent fragment must implement
 * ShapeColorPickerInterface. It is bound in onCreate and told through shapeColorChanged after
 * every color pick or opacity change. onViewCreated wires up the list and seek bar, builds the
 * adapter around the stored selection, then restores the seek bar from the stored color's opacity.
 * Each change also repaints the opacity preview view with selectedColorWithOpacity.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.misc.getPercentageOfColorRelativeToMinMax
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

import kotlin.math.roundToInt

class ShapeColorPickerFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Set only in onCreate from the parent fragment and never reset here.
     */
    private var _listener : ShapeColorPickerInterface? = null
    /**
     * Assigned in buildColorRecyclerView, which has to run before anything reads it.
     */
    private lateinit var _colorRecyclerViewAdapter : ToolFragmentColorRecyclerViewAdapter

    interface ShapeColorPickerInterface
    {
        fun shapeColorChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looks at parentFragment, not the activity, so this fragment only works when nested
        // inside a fragment that implements the interface; otherwise creation throws.
        onAttachToFragment(parentFragment)

    }

    private fun onAttachToFragment(parentFragment: Fragment?)
    {
        if (parentFragment is ShapeColorPickerInterface)
        {
            _listener = parentFragment
        } else
        {
            throw RuntimeException("$context must implement ShapeColorPickerInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shape_color_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Setup Recycler View
        if (context != null)
        {
            //Setting up the color recyclerView
            requireView().findViewById<RecyclerView>(R.id.shapeColorPickerFragmentColorRecyclerView).layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            //Setting up seekbar listener
            requireView().findViewById<SeekBar>(R.id.shapeColorPickerFragmentOpacitySeekBar).setOnSeekBarChangeListener(this)

            // Builds the list and applies the stored selection, which writes it back to the
            // controller and notifies the parent.
            buildColorRecyclerView()

            //Setting opacity seekbar to the selected color's opacity
            val opacityPercentage = getPercentageOfColorRelativeToMinMax(DiagramEditorStackPropertyController.selectedColorWithOpacity)
            // The returned value is scaled by 100 and rounded, so 0.473 becomes 47.
            requireView().findViewById<SeekBar>(R.id.shapeColorPickerFragmentOpacitySeekBar).progress = (opacityPercentage * 100).roundToInt()
        }
        else
        {
            throw RuntimeException("ShapeColorPickerFragment context is null")
        }

    }

    private fun buildColorRecyclerView()
    {
        if (context != null)
        {

            // Read before the adapter is built, so the adapter and the scroll position both use
            // the same item.
            val selectedIndex = DiagramEditorStackPropertyController.getSelectedColorIndex(context as Context)

            // The adapter receives this fragment, which gives it a way to report picks back.
            _colorRecyclerViewAdapter = ToolFragmentColorRecyclerViewAdapter(DiagramEditorStackPropertyController.getColorDataList(context as Context), this, getContext(), selectedIndex)
            val verticalItemDecoration = RVItemVerticalSpace()
            verticalItemDecoration.verticalSpacingDecoration(15)
            requireView().findViewById<RecyclerView>(R.id.shapeColorPickerFragmentColorRecyclerView).addItemDecoration(verticalItemDecoration)
            requireView().findViewById<RecyclerView>(R.id.shapeColorPickerFragmentColorRecyclerView).adapter = _colorRecyclerViewAdapter

            // Scrolls to one item above the selection so the selection is not cut off at the top:
            // selection 5 scrolls to 4, while selection 0 gives -1 and falls back to 0.
            var scrollIndex = selectedIndex - 1

            if (scrollIndex < 0) //Scroll to the selected position (or one above that position if the user selected the top item -- which then wouldn't be visible since it's cut off)
                scrollIndex = selectedIndex

            requireView().findViewById<RecyclerView>(R.id.shapeColorPickerFragmentColorRecyclerView).scrollToPosition(scrollIndex)

            // Re-applies the stored selection so the preview and the parent match it from the
            // start.
            colorItemSelected(selectedIndex)
        }
        else
        {
            throw RuntimeException("ShapeColorPickerFragment context is null")
        }
    }

    /**
     * Stores the picked position in the controller first, because the preview color is read back
     * from the controller afterwards.
     */
    fun colorItemSelected(position : Int)
    {
        if (context != null)
        {
            DiagramEditorStackPropertyController.setSelectedColor(context as Context, position)

            requireView().findViewById<View>(R.id.shapeColorPickerFragmentOpacityViewer).setBackgroundColor(DiagramEditorStackPropertyController.selectedColorWithOpacity)

            _listener?.shapeColorChanged()
        }
        else
        {
            throw RuntimeException("ShapeColorPickerFragment context is null")
        }

    }


    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if(seekBar == requireView().findViewById<SeekBar>(R.id.shapeColorPickerFragmentOpacitySeekBar))
        {
            // Runs for user drags and for programmatic progress changes alike, because fromUser is
            // ignored.
            DiagramEditorStackPropertyController.setOpacityPercentage(progress)
            requireView().findViewById<View>(R.id.shapeColorPickerFragmentOpacityViewer).setBackgroundColor(DiagramEditorStackPropertyController.selectedColorWithOpacity)
            _listener?.shapeColorChanged()
        }
    }

    /**
     * No work is needed when a drag starts or ends; changes are applied on each progress step.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }


}
