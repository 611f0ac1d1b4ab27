/*
 * Lets the user choose a shape tool from a vertical list and edit that tool's color. The list data
 * comes from DiagramEditorStackPropertyController and is shown by ToolFragmentRecyclerViewAdapter,
 * which receives this fragment. Each selection goes through shapeItemSelected: for slice and solid
 * shapes it shows a ShapeColorPickerFragment in a holder, and for gradient shapes a
 * ShapeGradientFragment. It then records the tool in the controller and tells the host. Color
 * changes from the color picker refresh the list and are passed on to the host.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController
import com.dalrelix.talrorex.colorsystemandroid.models.DrawToolSelection

import edu.talrorex.colorsystem.R

class ShapesFragment : Fragment(), ShapeColorPickerFragment.ShapeColorPickerInterface {
    interface ShapeFragmentInterface {
        fun drawToolSelected()
        fun gradientColorChanged()
    }
    /**
     * Null until onAttach runs, then it holds the host Context, which must implement
     * ShapeFragmentInterface or attaching throws.
     */
    private var _listener: ShapeFragmentInterface? = null

    // view
    private lateinit var _recyclerViewAdapter: ToolFragmentRecyclerViewAdapter
    /**
     * These two track which child is shown. After each buildFragment call, one is set and the
     * other is null.
     */
    private var _shapeColorPickerFragment: ShapeColorPickerFragment? = null
    private var _shapeGradientPicker: ShapeGradientFragment? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ShapeFragmentInterface) {
            _listener = context
        } else {
            throw RuntimeException("$context must implement ShapesFragmentInterface")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shapes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set up the recyclerview layout
        requireView().findViewById<RecyclerView>(R.id.shapesFragmentRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // child fragment and recyclerview adapter
        buildFragment(false)
        // The color picker is put in place first. buildRecyclerView then applies the stored
        // selection, which replaces the picker with the gradient fragment when a gradient shape is
        // selected.
        buildRecyclerView()

    }

    private fun buildFragment(isGradient: Boolean) {

        if (isGradient) {
            val gradientFragment = ShapeGradientFragment()
            // commit schedules the replace to run later, so the field below points to the new
            // child before that child is attached.
            childFragmentManager.beginTransaction()
                .replace(R.id.shapesFragmentFragmentHolder, gradientFragment, "gradientFragment")
                .commit()
            _shapeColorPickerFragment = null
            _shapeGradientPicker = gradientFragment

        } else {
            val colorPickerFragment = ShapeColorPickerFragment()
            childFragmentManager.beginTransaction()
                .replace(R.id.shapesFragmentFragmentHolder, colorPickerFragment, "shapeColorPickerFragment")
                .commit()
            _shapeColorPickerFragment = colorPickerFragment
            _shapeGradientPicker = null

        }

    }

    private fun buildRecyclerView() {
        val parentContext = context ?: throw RuntimeException("ShapesFragment context is null")
        // The stored index must be valid for the data list, because data[selectedIndex] below
        // throws otherwise.
        val selectedIndex = DiagramEditorStackPropertyController.selectedShapeIndex
        val data: ArrayList<DrawToolSelection> = DiagramEditorStackPropertyController.getShapeDataList(parentContext)
        _recyclerViewAdapter = ToolFragmentRecyclerViewAdapter(data , this, selectedIndex)
        requireView().findViewById<RecyclerView>(R.id.shapesFragmentRecyclerView).adapter = _recyclerViewAdapter

        // focus on selectedIndex (1 before if possible)
        requireView().findViewById<RecyclerView>(R.id.shapesFragmentRecyclerView).scrollToPosition(if (selectedIndex - 1 >= 0) selectedIndex - 1 else selectedIndex)
        // The scroll above keeps one item of context above the selection: index 3 scrolls to 2,
        // and index 0 stays at 0. The stored selection is then applied as if it had been picked,
        // so the child fragment, the controller tool and the host all match the list.
        shapeItemSelected(data[selectedIndex].type)
    }

    /**
     * Tool types other than the three shape types keep the current child fragment, but they are
     * still recorded in the controller and reported to the host.
     */
    fun shapeItemSelected(toolType: DrawViewToolType) {
        val parentContext = context ?: throw RuntimeException("ShapesFragment context is null")
        when(toolType) {
            DrawViewToolType.SLICE_SHAPE,
            DrawViewToolType.SOLID_SHAPE -> {
                buildFragment(false)
            }
            DrawViewToolType.GRADIENT_SHAPE -> {
                buildFragment(true)
            }
            else -> {

            }
        }

        // The tool is recorded after the child fragment is chosen, and the host is told only after
        // the controller holds the new tool.
        DiagramEditorStackPropertyController.setSelectedTool(parentContext, toolType)

        val listener = _listener
        listener?.drawToolSelected()
    }

    /**
     * _recyclerViewAdapter is lateinit and set in buildRecyclerView, so a call before the view is
     * built throws. Every shape color change reaches the host through gradientColorChanged.
     */
    override fun shapeColorChanged() {
        // change recyclerView display
        _recyclerViewAdapter.colorChanged()

        // change current tool color
        val listener = _listener
        listener?.gradientColorChanged()
    }

}
