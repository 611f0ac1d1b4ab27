/*
 * Lets the user choose a drawing tool, a color and an opacity, storing each choice in the shared
 * DiagramEditorStackPropertyController object and showing it again in the views. onViewCreated
 * sets up two vertical lists and an opacity slider. It then builds the tool list, which re-applies
 * the stored tool, and builds the color list. Next it sets the slider from the stored color's
 * opacity and finally refreshes the color preview. The adapters are given this fragment, and
 * colorItemSelected and toolsItemSelected are the public entry points for a choice. Every tool,
 * color or opacity change ends by calling drawToolSelected on the host activity.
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

import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType
import com.dalrelix.talrorex.colorsystemandroid.misc.getPercentageOfColorRelativeToMinMax
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

import org.jetbrains.anko.backgroundColor

import kotlin.math.roundToInt

class ToolsFragment : Fragment(), SeekBar.OnSeekBarChangeListener {
    /**
     * lateinit, so adjustViewsToNewColor only works after buildToolRecyclerView has assigned this
     * adapter.
     */
    private lateinit var _colorRecyclerViewAdapter: ToolFragmentColorRecyclerViewAdapter
    private lateinit var _toolsRecyclerViewAdapter: ToolFragmentRecyclerViewAdapter
    /**
     * Set in onAttach; every call goes through ?. so a null listener is simply skipped.
     */
    private var _listener: ToolsFragmentInterface? = null

    interface ToolsFragmentInterface {
        fun drawToolSelected()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement ToolsFragmentInterface, otherwise attaching throws and
        // the fragment never shows.
        if (context is ToolsFragmentInterface) {
            _listener = context
        } else {
            throw RuntimeException("$context must implement ToolsFragmentInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tools, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context ?: throw RuntimeException("ToolFragment context is null")

        // Both lists scroll vertically and are not reversed.
        requireView().findViewById<RecyclerView>(R.id.toolsFragmentRecyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.toolsFragmentColorRecyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        // The listener is attached before the progress is set below, so that assignment can
        // already trigger onProgressChanged.
        requireView().findViewById<SeekBar>(R.id.toolsFragmentOpacitySeekBar).setOnSeekBarChangeListener(this)

        buildToolRecyclerView()
        buildColorRecyclerView()

        val percentage = getPercentageOfColorRelativeToMinMax(DiagramEditorStackPropertyController.selectedColorWithOpacity)
        requireView().findViewById<SeekBar>(R.id.toolsFragmentOpacitySeekBar).progress = (percentage * 100).roundToInt()

        adjustViewsToNewColor()
    }

    private fun buildToolRecyclerView() {
        val context = context ?: throw RuntimeException("ToolFragment context is null")

        // The stored index must be valid for the tool list, because it is used directly as an
        // index further down.
        val currentSelectedIndex = DiagramEditorStackPropertyController.selectedToolIndex
        val toolDataList = DiagramEditorStackPropertyController.getToolDataList(context)

        _toolsRecyclerViewAdapter = ToolFragmentRecyclerViewAdapter(toolDataList, this, currentSelectedIndex)
        requireView().findViewById<RecyclerView>(R.id.toolsFragmentRecyclerView).adapter = _toolsRecyclerViewAdapter

        // Scroll so the item before the selected one stays visible
        val scrollingIndex  = if (currentSelectedIndex - 1 < 0 ) currentSelectedIndex else (currentSelectedIndex - 1)
        requireView().findViewById<RecyclerView>(R.id.toolsFragmentRecyclerView).scrollToPosition(scrollingIndex)

        // Selecting the stored tool again writes it back to the controller and notifies the host,
        // so the drawing view matches the list from the start.
        toolsItemSelected(toolDataList[currentSelectedIndex].type)
    }

    private fun buildColorRecyclerView() {
        val context = context ?: throw RuntimeException("ToolFragment context is null")

        val currentSelectedIndex = DiagramEditorStackPropertyController.getSelectedColorIndex(context)
        val colorDataList = DiagramEditorStackPropertyController.getColorDataList(context)

        // The adapter gets this fragment and the stored index, presumably to mark the current
        // color.
        _colorRecyclerViewAdapter = ToolFragmentColorRecyclerViewAdapter(colorDataList, this, requireContext(), currentSelectedIndex)

        // A new spacing decoration is added on each build; 15 is passed through to
        // verticalSpacingDecoration as given.
        var decoration = RVItemVerticalSpace()
        decoration.verticalSpacingDecoration(15)
        requireView().findViewById<RecyclerView>(R.id.toolsFragmentColorRecyclerView).addItemDecoration(decoration)
        requireView().findViewById<RecyclerView>(R.id.toolsFragmentColorRecyclerView).adapter = _colorRecyclerViewAdapter
        // Same clamp as for the tools: index 0 scrolls to 0, index 3 scrolls to 2, so the row
        // above the selection stays visible.
        val scrollingIndex  = if (currentSelectedIndex - 1 < 0 ) currentSelectedIndex else (currentSelectedIndex - 1)
        requireView().findViewById<RecyclerView>(R.id.toolsFragmentColorRecyclerView).scrollToPosition(scrollingIndex)
    }

    /**
     * position indexes the color list; the controller stores that color, then the preview, tool
     * list and host are refreshed.
     */
    fun colorItemSelected(position: Int) {
        val context = context ?: throw RuntimeException("ToolFragment context is null")
        DiagramEditorStackPropertyController.setSelectedColor(context, position)
        adjustViewsToNewColor()
    }

    fun toolsItemSelected(toolType: DrawViewToolType) {
        val context = context ?: throw RuntimeException("ToolFragment context is null")
        DiagramEditorStackPropertyController.setSelectedTool(context, toolType)
        _listener?.drawToolSelected()
    }

    private fun adjustViewsToNewColor() {
        context ?: throw RuntimeException("ToolFragment context is null")

        // The preview shows the combined color and opacity, so it changes on both a color pick and
        // a slider move.
        requireView().findViewById<View>(R.id.toolsFragmentOpacityViewer).backgroundColor = DiagramEditorStackPropertyController.selectedColorWithOpacity
        // The tool adapter is told about the color change, and the host is notified again so
        // drawing uses the new color.
        _toolsRecyclerViewAdapter.colorChanged()
        _listener?.drawToolSelected()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only the opacity slider registers this listener, and the comparison limits the handling
        // to it.
        if (seekBar == requireView().findViewById<SeekBar>(R.id.toolsFragmentOpacitySeekBar)) {
            // The raw progress is passed unchanged as a percentage, for example 46, and changes
            // from code count the same as changes from the user.
            DiagramEditorStackPropertyController.setOpacityPercentage(progress)
            adjustViewsToNewColor()
        }
    }

    /**
     * Only progress changes matter, so the start and end of a drag are ignored.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) { }
    override fun onStopTrackingTouch(seekBar: SeekBar?) { }
}
