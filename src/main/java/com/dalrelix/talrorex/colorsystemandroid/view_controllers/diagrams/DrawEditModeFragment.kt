/*
 * Shows the drawing edit panel: a list of tools, a list of colors and an opacity slider. Each
 * control writes the new choice into the shared DiagramEditorStackPropertyController state, and
 * then tells the host activity through DrawEditModeInterface so it can re-edit the selected line
 * or apply the edit. onAttach must run first to capture the host as the listener. The tool adapter
 * must exist before any color or opacity change, because adjustViewsToNewColor refreshes it.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType
import com.dalrelix.talrorex.colorsystemandroid.misc.getPercentageOfColorRelativeToMinMax
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

import kotlin.math.roundToInt

import org.jetbrains.anko.backgroundColor

/**
 * Acts as its own click and slider listener; the two adapters get this fragment passed in.
 */
class DrawEditModeFragment: Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Nullable, so host callbacks are skipped safely before attach.
     */
    private var _listener: DrawEditModeInterface? = null
    private lateinit var _toolsRecyclerViewAdapter: ToolFragmentRecyclerViewAdapter
    private lateinit var _colorRecyclerViewAdapter: ToolFragmentColorRecyclerViewAdapter

//region Fragment Lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast on attach, so any host activity that lacks the callbacks crashes at once
        // rather than silently ignoring edits.
        if(context is DrawEditModeInterface) {
            _listener = context
        } else {
            throw RuntimeException("$context must implement DrawEditModeInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_draw_edit_mode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(this.context == null) { throw RuntimeException("DrawEditModeFragment context is null") }

        // Both lists scroll vertically and are set up before their adapters are built.
        requireView().findViewById<RecyclerView>(R.id.fragmentDrawEditModeRecyclerView).layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.fragmentDrawEditColorRecyclerView).layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL, false)

        requireView().findViewById<Button>(R.id.fragmentDrawEditModeApplyButton).setOnClickListener(this)
        // The slider listener is registered before the progress is set below, so that assignment
        // can call onProgressChanged.
        requireView().findViewById<SeekBar>(R.id.fragmentDrawEditOpacitySeekBar).setOnSeekBarChangeListener(this)

        // Built before the slider is positioned, because onProgressChanged and
        // adjustViewsToNewColor use the lateinit tool adapter.
        buildRecyclerView()
        buildColorRecyclerView()

        // Gets the current opacity as a fraction between the min and max, e.g. 0.425.
        val colorPercentage = getPercentageOfColorRelativeToMinMax(DiagramEditorStackPropertyController.selectedColorWithOpacity)

        // Converts the fraction to the slider's integer scale: 0.425 × 100 = 42.5, which rounds to
        // 43.
        requireView().findViewById<SeekBar>(R.id.fragmentDrawEditOpacitySeekBar).progress = (colorPercentage * 100).roundToInt()

        // Paints the preview even when setting the progress above did not change it and so fired
        // no callback.
        adjustViewsToNewColor()
    }

//endregion

//region Adapters and Interfaces

    private fun buildRecyclerView() {
        if(this.context == null) { throw RuntimeException("DrawEditModeFragment context is null") }

        // The tool list and selected index both come from the shared controller, so the list opens
        // on the active tool.
        val toolUIData = DiagramEditorStackPropertyController.getToolDataList(this.context!!)
        val currentIndex = DiagramEditorStackPropertyController.selectedToolIndex

        _toolsRecyclerViewAdapter = ToolFragmentRecyclerViewAdapter(toolUIData, this, currentIndex)
        requireView().findViewById<RecyclerView>(R.id.fragmentDrawEditModeRecyclerView).adapter = _toolsRecyclerViewAdapter
        requireView().findViewById<RecyclerView>(R.id.fragmentDrawEditModeRecyclerView).scrollToPosition(currentIndex)
    }

    private fun buildColorRecyclerView() {
        if(this.context == null) { throw RuntimeException("DrawEditModeFragment context is null") }

        val colorUIData = DiagramEditorStackPropertyController.getColorDataList(this.context!!)
        val currentIndex = DiagramEditorStackPropertyController.getSelectedColorIndex(this.context!!)

        // The selected index is passed in so the adapter can mark the current color.
        _colorRecyclerViewAdapter = ToolFragmentColorRecyclerViewAdapter(colorUIData, this, this.context!!, currentIndex)

        val decoration = RVItemVerticalSpace()
        decoration.verticalSpacingDecoration(15)
        requireView().findViewById<RecyclerView>(R.id.fragmentDrawEditColorRecyclerView).addItemDecoration(decoration)
        requireView().findViewById<RecyclerView>(R.id.fragmentDrawEditColorRecyclerView).adapter = _colorRecyclerViewAdapter
        // Scrolls to the item before the selection, so one earlier color stays visible; index 5
        // scrolls to 4, while index 0 stays at 0.
        requireView().findViewById<RecyclerView>(R.id.fragmentDrawEditColorRecyclerView).scrollToPosition(
            if(currentIndex - 1 < 0) currentIndex else currentIndex - 1)
    }

    /**
     * Must be implemented by the host activity; onAttach enforces this.
     */
    interface DrawEditModeInterface {
        fun editSelectedLine()
        fun applyDrawEdit()
    }

//endregion

//region Event Listeners

    override fun onClick(v: View?) {
        // Matches the clicked view against the apply button found by id; clicks on any other view
        // are ignored.
        when(v) {
            requireView().findViewById<Button>(R.id.fragmentDrawEditModeApplyButton) -> _listener?.applyDrawEdit()
        }
    }

    /**
     * Stores the chosen color, refreshes the preview and tool list, then asks the host to redraw
     * the selected line with it.
     */
    fun colorItemSelected(position: Int) {
        if(this.context == null) { throw RuntimeException("DrawEditModeFragment context is null") }

        DiagramEditorStackPropertyController.setSelectedColor(this.context!!, position)
        adjustViewsToNewColor()

        _listener?.editSelectedLine()
    }
    /**
     * Unlike a color change, this does not refresh the color preview, since only the tool changes.
     */
    fun toolsItemSelected(toolType: DrawViewToolType) {
        if(this.context == null) { throw RuntimeException("DrawEditModeFragment context is null") }

        DiagramEditorStackPropertyController.setSelectedTool(this.context!!, toolType)

        _listener?.editSelectedLine()
    }

    private fun adjustViewsToNewColor() {
        if(this.context == null) { throw RuntimeException("DrawEditModeFragment context is null") }

        // The preview uses the color with opacity already applied.
        requireView().findViewById<View>(R.id.fragmentDrawEditOpacityViewer).backgroundColor = DiagramEditorStackPropertyController.selectedColorWithOpacity
        // Tool items are refreshed as well, so they reflect the new color.
        _toolsRecyclerViewAdapter.colorChanged()
    }

    /**
     * Runs on every step, including programmatic ones where fromUser is false, so the shared
     * opacity and preview follow the slider continuously.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when(seekBar) {
            requireView().findViewById<SeekBar>(R.id.fragmentDrawEditOpacitySeekBar) -> {
                if(this.context == null) { throw RuntimeException("DrawEditModeFragment context is null") }
                DiagramEditorStackPropertyController.setOpacityPercentage(progress)
                adjustViewsToNewColor()
            }
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Do Nothing
    }
    /**
     * The host is told only when a drag ends, not on each progress step, so the line is re-edited
     * once per gesture.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let {
            when(it) {
                requireView().findViewById<SeekBar>(R.id.fragmentDrawEditOpacitySeekBar) -> _listener?.editSelectedLine()
                else -> {}
            }
        }
    }

//endregion
}
