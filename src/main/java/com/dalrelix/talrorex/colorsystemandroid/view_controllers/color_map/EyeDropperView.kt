/*
 * Draws a round swatch: a white disc, then a smaller disc in the chosen color inset by a tenth of
 * the radius, then a centered white label. Each setter stores a value and calls invalidate, so the
 * next onDraw repaints with it. Touches are never consumed, so they pass on to whatever lies
 * beneath.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color.BLACK
import android.graphics.Color.TRANSPARENT
import android.graphics.Color.WHITE
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

class EyeDropperView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // region Initialization
    private val _paint: android.graphics.Paint = android.graphics.Paint(ANTI_ALIAS_FLAG)
    private var _labelText: String = ""
    private var _color: Int = BLACK

    init {
        // Drawing goes to an offscreen hardware layer, so onDraw's CLEAR pass resets this view's
        // pixels to transparent before each repaint.
        setLayerType(LAYER_TYPE_HARDWARE, _paint)
        _paint.textAlign = android.graphics.Paint.Align.CENTER
    }
    // endregion

    // region Setter Functions
    fun setLabelTextAndRender(text: String) {
        _labelText = text
        invalidate()
    }

    fun setColorAndRender(color: Int) {
        _color = color
        invalidate()
    }
    // endregion

    // region View Override Functions
    override fun onDraw(canvas: Canvas) {
        // Clear the canvas and get bounds
        canvas.drawColor( TRANSPARENT, PorterDuff.Mode.CLEAR )
        val bounds = canvas.clipBounds
        val width = bounds.width()
        val height = bounds.height()
        val x = bounds.centerX().toFloat()
        val y = bounds.centerY().toFloat()

        // Fit the circle into the smaller half dimension
        val radiusX = width * 0.5f
        val radiusY = height * 0.5f
        // Example: a 120 by 80 view gives half-sizes of 60 and 40, so the radius is 40 and the
        // disc is 80 pixels across, centered.
        val radius = min(radiusX, radiusY)

        // Draw the background
        val offsetX = radius
        val offsetY = radius

        _paint.color = WHITE
        canvas.drawArc(x - offsetX, y - offsetY, x + offsetX, y + offsetY, 0F, 360F, true, _paint)

        // Draw the color circle
        val borderThickness = radius * 0.1f

        // The border is 10% of the radius: with radius 40 the colored disc is inset 4 pixels,
        // leaving a white ring.
        _paint.color = _color
        canvas.drawArc(x - offsetX + borderThickness, y - offsetY + borderThickness, x + offsetX - borderThickness, y + offsetY - borderThickness, 0F, 360F, true, _paint)

        // Draw text in circle
        _paint.color = WHITE
        // Text size equals the radius, and the baseline drops by a third of it to sit the glyphs
        // near the center; radius 40 puts the baseline about 13.3 pixels below center.
        _paint.textSize = radius
        canvas.drawText( _labelText, x, y + (radius / 3), _paint )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false means this view never handles touches.
        return false
    }
    //  endregion
}
