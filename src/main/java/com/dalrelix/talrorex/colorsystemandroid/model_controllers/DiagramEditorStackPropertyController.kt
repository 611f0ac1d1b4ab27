/*
 * Holds the diagram editor's shared drawing settings in one process-wide singleton: snapping and
 * angle flags, gradient colours, the current tool, colour and opacity. The tool, shape and colour
 * palettes are built lazily from resources on first request and then reused. setSelectedTool and
 * setSelectedColor look up positions in those same lists, so the selection indices match what a
 * picker built from them shows. selectedColorWithOpacity combines the chosen palette colour's RGB
 * with the alpha set by setOpacityPercentage.
 */
package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import android.content.Context
import android.graphics.Color

import androidx.core.content.res.ResourcesCompat

import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType
import com.dalrelix.talrorex.colorsystemandroid.misc.drawViewMaxOpacity
import com.dalrelix.talrorex.colorsystemandroid.misc.drawViewMinOpacity
import com.dalrelix.talrorex.colorsystemandroid.misc.getColorComponents
import com.dalrelix.talrorex.colorsystemandroid.models.DrawToolSelection

import edu.talrorex.colorsystem.R

import kotlin.math.roundToInt

object DiagramEditorStackPropertyController {
    var snapToPoint = true
    var snapToAngle = true
    var drawAngle = 0
    var angleLock = false

    var gradientAngle: Float = 0f

    // tools
    private var _selectedColor: Int = Color.parseColor("#2766BD")
    /**
     * GREEN_SEGMENTS is entry 0 of the tool list, which matches the initial selectedToolIndex of
     * 0.
     */
    private var _selectedTool = DrawViewToolType.GREEN_SEGMENTS
    /**
     * The setter is private, so only setSelectedTool changes this and selectedToolIndex.
     */
    var selectedShapeIndex = 0
        private set
    var selectedToolIndex = 0
        private set
    var isInSelectorMode = false
    var isInEditOrCameraMode = false
    var isDrawViewTouching = false
    var gradientColor1 = Color.BLACK
    var gradientColor2 = Color.WHITE
    /**
     * Starts fully opaque and changes only through setOpacityPercentage.
     */
    private var _colorOpacity = 255
    var allowDrawing = true

    /**
     * These three lists start empty and are filled on first access; an empty list is the signal to
     * build it.
     */
    private var _toolDataList = ArrayList<DrawToolSelection>()
    private var _shapeDataList = ArrayList<DrawToolSelection>()
    private var _colorDataList = ArrayList<Int>()

    /**
     * Read-only here so that every change goes through setSelectedTool, which keeps the index
     * fields in step.
     */
    val selectedTool : DrawViewToolType get() = _selectedTool

    /**
     * The first caller's context fixes the titles and colours; later calls ignore their context
     * and return the same mutable list instance, so strings stay in the language active at first
     * build.
     */
    fun getToolDataList(context: Context): ArrayList<DrawToolSelection> {
        if (_toolDataList.isEmpty()) {
            _toolDataList = arrayListOf(
                DrawToolSelection(
                    title = context.getString(R.string.segments),
                    imageFileID = R.drawable.tool_icons_segment,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.GREEN_SEGMENTS
                ),
                DrawToolSelection(
                    title = context.getString(R.string.panels),
                    imageFileID = R.drawable.tool_icons_panel,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.GREEN_PANELS
                ),
                DrawToolSelection(
                    title = context.getString(R.string.sections),
                    imageFileID = R.drawable.tool_icons_section,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.GREEN_SECTIONS
                ),
                DrawToolSelection(
                    title = context.getString(R.string.weave),
                    imageFileID = R.drawable.tool_icons_crossing,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.GREEN_SECTIONS_CROSSING
                ),
                DrawToolSelection(
                    title = context.getString(R.string.zigzag),
                    imageFileID = R.drawable.tool_icons_natural,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.GREEN_NATURAL_PART
                ),
                DrawToolSelection(
                    title = context.getString(R.string.arrow),
                    imageFileID = R.drawable.tool_icons_orange_arrow,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.BLUE_ELEVATION
                )
            )
        }

        return _toolDataList
    }

    /**
     * Built and cached the same way as the tool list; its order sets the values of
     * selectedShapeIndex.
     */
    fun getShapeDataList(context: Context): ArrayList<DrawToolSelection> {
        if (_shapeDataList.isEmpty()) {
            _shapeDataList = arrayListOf(
                DrawToolSelection(
                    title = context.getString(R.string.solid_shape),
                    imageFileID = R.drawable.tool_icons_solid,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.SOLID_SHAPE
                ),
                DrawToolSelection(
                    title = context.getString(R.string.slice),
                    imageFileID = R.drawable.tool_icons_slice,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.SLICE_SHAPE
                ),
                DrawToolSelection(
                    title = context.getString(R.string.gradient),
                    imageFileID = R.drawable.tool_icons_gradient,
                    color = ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                    colors = arrayListOf(Color.BLACK, Color.WHITE),
                    angle = 0,
                    type = DrawViewToolType.GRADIENT_SHAPE
                )
            )
        }

        return _shapeDataList
    }

    /**
     * Twelve resource colours, compared as full ARGB ints by getSelectedColorIndex; indices passed
     * to setSelectedColor refer to this order.
     */
    fun getColorDataList(context: Context): ArrayList<Int> {
        if (_colorDataList.isEmpty()) {
            _colorDataList = arrayListOf(
                ResourcesCompat.getColor(context.resources, R.color.colorPickerBlue, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerRed, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerOrange, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerYellow, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerGreen, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerPurple, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerPink, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerTeal, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerDarkRed, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerDarkGreen, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerDarkBlue, null),
                ResourcesCompat.getColor(context.resources, R.color.colorPickerBrown, null)
            )
        }

        return _colorDataList
    }

    fun setSelectedTool(context: Context, tool: DrawViewToolType) {
        this._selectedTool = tool

        // Shape types update only selectedShapeIndex and all other types update only
        // selectedToolIndex, so each picker keeps its own last position. If the tool is not in the
        // searched list, the index keeps its old value.
        when (tool) {
            DrawViewToolType.GRADIENT_SHAPE, DrawViewToolType.SOLID_SHAPE, DrawViewToolType.SLICE_SHAPE -> {
                // The loop does not break, so if a type appeared twice, the last matching index
                // would be kept; the list is built only once, so repeated getter calls cost no
                // rebuild.
                for (i in getShapeDataList(context).indices) {
                    if (_selectedTool == getShapeDataList(context)[i].type)
                        selectedShapeIndex = i
                }
            }

            else -> {
                for (j in getToolDataList(context).indices) {
                    if (_selectedTool == getToolDataList(context)[j].type)
                        selectedToolIndex = j
                }
            }
        }
    }

    /**
     * Indices 1 to 3 of getColorComponents' result are rounded and used as red, green and blue,
     * and the stored opacity replaces any alpha the palette colour had.
     */
    val selectedColorWithOpacity : Int get() {
        val colorComponents = getColorComponents(_selectedColor)
        return Color.argb(_colorOpacity, colorComponents[1].roundToInt(), colorComponents[2].roundToInt(), colorComponents[3].roundToInt())
    }


    /**
     * Returns 0 both for a match at the first entry and when _selectedColor matches no palette
     * entry, so a caller cannot tell the two apart.
     */
    fun getSelectedColorIndex(context: Context): Int {
        for (i in getColorDataList(context).indices) {
            if (getColorDataList(context)[i] == _selectedColor)
                return i
        }

        return 0
    }

    /**
     * The position must lie within 0 to 11, the palette's indices; any other value makes the list
     * access throw.
     */
    fun setSelectedColor(context: Context, position: Int) {
        val colorDataList = getColorDataList(context)
        _selectedColor = colorDataList[position]
    }

    // Maps 0-100 percent onto an alpha of 127.5-255
    fun setOpacityPercentage(opacity : Int) {
        // Dividing by 100.0f keeps the fraction, so 50 gives 0.5 rather than 0, and the alpha
        // lands halfway between drawViewMinOpacity and drawViewMaxOpacity before rounding.
        _colorOpacity = (drawViewMinOpacity + (opacity / 100.0f) * (drawViewMaxOpacity - drawViewMinOpacity)).roundToInt()
    }
}
