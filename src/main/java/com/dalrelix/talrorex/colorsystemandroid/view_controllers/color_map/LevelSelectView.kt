/*
 * Draws a level marker shaped like a rounded tag with a downward tip. A white body and triangle
 * come first, then the same shape inset in the chosen color, then a centered white label. The body
 * fills the top 80 percent of the height, and the white triangle's tip reaches the bottom edge.
 * Each setter stores a value and invalidates so onDraw repaints. One Path object is reused for
 * both triangles and reset after each use, and touches are never handled.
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

class LevelSelectView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // region Initialization
    private val _paint: android.graphics.Paint = android.graphics.Paint( ANTI_ALIAS_FLAG )
    /**
     * Reused across draws to avoid allocation; it must be reset after each drawPath, or the next
     * triangle would be appended to the old one.
     */
    private val _path: android.graphics.Path = android.graphics.Path()

    private var _labelText: String = ""
    private var _color: Int = BLACK

    init {
        setLayerType( LAYER_TYPE_HARDWARE, _paint )

        _paint.style = android.graphics.Paint.Style.FILL
        _paint.textAlign = android.graphics.Paint.Align.CENTER
    }
    // endregion

    // region Setter Functions
    fun setLabelTextAndRender(text: String) {
        _labelText = text
        invalidate()
    }

    fun setLevelColorAndRender(color: Int) {
        _color = color
        invalidate()
    }
    // endregion

    // region View Override Functions
    override fun onDraw(canvas: Canvas) {
        // Clear the canvas
        canvas.drawColor( TRANSPARENT, PorterDuff.Mode.CLEAR )
        // Scales the triangle's 16-unit side insets, so the tip keeps its shape across screen
        // densities.
        val displayDensity = resources.displayMetrics.scaledDensity
        // Get canvas bounds
        val canvasBounds = canvas.clipBounds
        val width = canvasBounds.width().toFloat()
        val height = canvasBounds.height().toFloat()
        val centerX = canvasBounds.centerX().toFloat()
        val centerY = canvasBounds.centerY().toFloat()

        // Draw level indicator body
        val bodyHeight = height * 0.8f

        // Example: a 100 by 125 view has a 100-high body. The white triangle spans from 16 times
        // density in from each side at y 100 down to the tip at x 50, y 125.
        _paint.color = WHITE
        canvas.drawRoundRect( 0f, 0f, width, bodyHeight, 16f, 16f, _paint )

        // Draw level indicator indent
        _path.moveTo( 16f * displayDensity, bodyHeight )
        _path.lineTo( width - 16 * displayDensity, bodyHeight )
        _path.lineTo( width * 0.5f, height )
        _path.lineTo( 16f * displayDensity, bodyHeight )
        _path.close()
        canvas.drawPath( _path, _paint )
        _path.reset()

        // Draw natural indicator body
        val borderThickness = width * 0.05f

        // The border is 5% of the width: in a 100-wide view the colored body is inset 5 pixels per
        // side, and its triangle is raised 5 so a white rim shows around the tip.
        _paint.color = _color
        canvas.drawRoundRect( borderThickness, borderThickness, width - borderThickness, bodyHeight - borderThickness, 16f, 16f, _paint )

        // Draw natural indicator indent
        _path.moveTo( 16f * displayDensity, bodyHeight - borderThickness )
        _path.lineTo( width - 16 * displayDensity, bodyHeight - borderThickness )
        _path.lineTo( width * 0.5f, height - borderThickness )
        _path.lineTo( 16f * displayDensity, bodyHeight - borderThickness )
        // The inner triangle is reset after drawing too, so it does not carry into the next draw.
        canvas.drawPath( _path, _paint )
        _path.reset()

        // Draw text in body
        _paint.color = WHITE
        // Text size is half the width, and the baseline drops by a twelfth of the width. A
        // 100-wide view gives size 50 and a baseline about 8.3 below the center of the whole view,
        // not of the body.
        _paint.textSize = width * 0.5f
        canvas.drawText( _labelText, centerX, centerY + ( width * 0.5f / 6) , _paint)
    }

    @SuppressLint( "ClickableViewAccessibility" )
    override fun onTouchEvent( event: MotionEvent? ): Boolean {
        // Never consumes touches, so they pass on to views beneath.
        return false
    }
    // endregion
}
