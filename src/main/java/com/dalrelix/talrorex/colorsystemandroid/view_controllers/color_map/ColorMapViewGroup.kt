package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The interactive colour map: the map image with the natural and target level pins and three eye
 * droppers over it, reporting the colours under them through ColorMapViewInterface.
 */
class ColorMapViewGroup @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface ColorMapViewInterface {
        fun didUpdateNaturalLevel(colorMap: ColorMapViewGroup, withColor: Int)
        fun didUpdateTargetLevel(colorMap: ColorMapViewGroup, withColor: Int, andDominantPigment: Int)
        fun didUpdateColor1(colorMap: ColorMapViewGroup, withColor: Int, isColor1Active: Boolean?)
        fun didUpdateColor2(colorMap: ColorMapViewGroup, withColor: Int, isColor2Active: Boolean?)
        fun didUpdateColor3(colorMap: ColorMapViewGroup, withColor: Int, isColor3Active: Boolean?)
        fun didUpdateResultingColor(colorMap: ColorMapViewGroup, withColor: Int, color1Active: Boolean, color2Active: Boolean, color3Active: Boolean)
    }

    private var _listener: ColorMapViewInterface? = null

    fun setColorMapViewListener(listener: ColorMapViewInterface) {
        _listener = listener
    }

    fun addControls() {
    }

    fun setBitmap() {
    }

    fun toggleColor1Control(isActive: Boolean?) {
    }

    fun toggleColor2Control(isActive: Boolean?) {
    }

    fun toggleColor3Control(isActive: Boolean?) {
    }
}
