package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/*
 extensions of ImageView for dots in viewfinder
 -store which shape the dot is on
 -store the point of the shape that the dot is moving
 */

class ShapeModifyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {
        /**
         * Both indexes stay -1 until the dot is bound to a shape and a point.
         */
        var indexOfShape = -1
        var indexOfPoint = -1
}
