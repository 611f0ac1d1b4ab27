/*
 * Draws a circle filled with a two-colour linear gradient, a border ring on the circle, and a
 * thumb on the rim; dragging the thumb sets the gradient's direction angle. mAngle, in radians, is
 * the shared state: it starts from DiagramEditorStackPropertyController.gradientAngle, onDraw
 * turns the gradient and places the thumb from it, and touch handling rewrites it. onSizeChanged
 * computes the centre and radius and rebuilds the shader. onDraw stores the thumb position that
 * onTouchEvent hit-tests, so a touch only finds the thumb after a draw. Drags are reported through
 * onSliderMoved, and presses and releases of the thumb through onSliderEvent with 0 or 1.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class CircularGradientSlider : View {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context, attrs, defStyleAttr)
    }

    private var mCircleCenterX = 0
    private var mCircleCenterY = 0
    private var mCircleRadius = 0
    /**
     * mThumbX and mThumbY are written in onDraw and read by the touch hit test.
     */
    private var mThumbX = 0
    /**
     * Thumb diameter in pixels; it stays 0 until a size other than THUMB_SIZE_NOT_DEFINED is set.
     */
    private var startThumbSize = 0
    private var mThumbY = 0

    private fun setStartThumbSize(thumbSize: Int) {
        // The sentinel keeps the previous size instead of storing -1.
        if (thumbSize == THUMB_SIZE_NOT_DEFINED) {
            return
        }
        startThumbSize = thumbSize
    }

    private var mBorderThickness = 0
    /**
     * Radians counter-clockwise from the positive x axis, with y pointing up; after a drag it lies
     * between -π and π.
     */
    private var mAngle = 0.0
    private var mPadding = 0

    /**
     * Replaced by replaceShader during init, so this gradient is never drawn.
     */
    private var mShader = LinearGradient(0f, 0f, 0f, 500f, Color.BLACK, Color.WHITE, Shader.TileMode.MIRROR)

    private var mColor1 = Color.BLACK
    private var mColor2 = Color.WHITE
    private var mBorderColor = 0

    private val mPaint = Paint()

    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularGradientSlider, defStyleAttr, 0)
        val resources = getResources()
        // attribute indices within R.styleable.CircularGradientSlider
        val thumbSize = typedArray.getDimensionPixelSize(5, 14)
        val color1 = typedArray.getColor(2, ResourcesCompat.getColor(resources, R.color.drawBlue, null))
        val color2 = typedArray.getColor(3, ResourcesCompat.getColor(resources, R.color.drawGreen, null))
        val borderThickness = typedArray.getDimensionPixelSize(1, 8)
        val borderColor = typedArray.getColor(0, ResourcesCompat.getColor(resources, R.color.mediumGray, null))
        // Read once at construction and used directly as radians by cos and sin in onDraw.
        mAngle = DiagramEditorStackPropertyController.gradientAngle.toDouble()
        setBorderThickness(borderThickness)
        setBorderColor(borderColor)
        setThumbSize(thumbSize)
        setColor1(color1)
        setColor2(color2)
        // Takes the mean of six padding values, and start and end usually repeat left and right.
        // Example: left, right, start and end at 12 with top and bottom at 0 give 48 / 6 = 8.
        val padding = (this.paddingLeft + this.paddingRight + this.paddingBottom + this.paddingTop +
                this.paddingEnd + this.paddingStart) / 6
        setPadding(padding)
        typedArray.recycle()
        if (this.isInEditMode) return
    }

    fun setThumbSize(thumbSize: Int) {
        setStartThumbSize(thumbSize)
        invalidate()
    }

    fun setBorderThickness(circleBorderThickness: Int) {
        mBorderThickness = circleBorderThickness
        invalidate()
    }

    fun setBorderColor(color: Int) {
        mBorderColor = color
        invalidate()
    }

    fun setColor1(color: Int) {
        mColor1 = color
        replaceShader()
        invalidate()
    }

    fun setColor2(color: Int) {
        mColor2 = color
        replaceShader()
        invalidate()
    }

    private fun replaceShader() {
        // The gradient runs from the top padding down one diameter, using mCircleRadius as it is
        // at this call; onSizeChanged rebuilds it. MIRROR reflects the colours past the end.
        mShader = LinearGradient(this.paddingLeft.toFloat(), this.paddingTop.toFloat(), this.paddingRight.toFloat(), mCircleRadius * 2f + this.paddingTop,
                mColor1, mColor2, Shader.TileMode.MIRROR)
    }

    /**
     * This only stores mPadding, which affects the radius only at the next onSizeChanged.
     */
    fun setPadding(padding: Int) {
        mPadding = padding
        invalidate()
    }

    private var mIsSlidable = true

    /**
     * When false, touches are still consumed but move nothing.
     */
    fun setIsSlidable(isSlidable: Boolean) {
        mIsSlidable = isSlidable
    }

    private var mIsThumbSelected = false
    private var mListener: OnCircularGradientSliderEventListener? = null

    /**
     * Holds a single listener; a new call replaces the previous one.
     */
    fun setOnSliderRangeMovedListener(listener: OnCircularGradientSliderEventListener) {
        this.mListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Uses the largest centred square. Example: w=300, h=200 gives d=200, left=50, right=250
        // and bottom=200. That makes the centre (125+25, 100+0) = (150, 100). A border of 8 with
        // padding 0 gives a radius of 100-4-0 = 96.
        val d = if (w > h) h else w
        val left = (w - d) / 2
        val top = (h - d) / 2
        val right = left + d
        val bottom = top + d
        mCircleCenterX = right / 2 + (w - right) / 2
        mCircleCenterY = bottom / 2 + (h - bottom) / 2
        mCircleRadius = d / 2 - mBorderThickness / 2 - mPadding
        // The gradient's length depends on the radius, so the shader must be rebuilt once the
        // radius is known.
        replaceShader()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mPaint.style = Paint.Style.FILL
        mPaint.isAntiAlias = true

        mPaint.shader = mShader

        canvas.save()
        // The canvas turns by 90° minus the angle, so the mColor1 end faces the thumb. At π/2
        // there is no rotation and mColor1 is at the top. At 0 the canvas turns 90° clockwise,
        // putting mColor1 on the right, where the thumb is.
        canvas.rotate(Math.toDegrees(Math.PI / 2 - mAngle).toFloat(), mCircleCenterX.toFloat(), mCircleCenterY.toFloat())
        canvas.drawCircle(mCircleCenterX.toFloat(), mCircleCenterY.toFloat(), mCircleRadius.toFloat(), mPaint)
        // Restoring the canvas keeps the border and thumb in unrotated coordinates.
        canvas.restore()

        //Draw border
        mPaint.reset()
        mPaint.strokeWidth = mBorderThickness.toFloat()
        mPaint.style = Paint.Style.STROKE
        mPaint.color = mBorderColor
        canvas.drawCircle(mCircleCenterX.toFloat(), mCircleCenterY.toFloat(), mCircleRadius.toFloat(), mPaint)

        //Draw thumb
        val thumbSize = startThumbSize
        // The thumb centre is inset by half the thumb size and the border thickness so it sits
        // inside the ring; y is subtracted because screen y grows downward. Example: centre (150,
        // 100), radius 96, thumb 14, border 8 and angle 0 give (150+81, 100) = (231, 100).
        mThumbX = (mCircleCenterX + (mCircleRadius - thumbSize / 2 - mBorderThickness) * cos(mAngle)).toInt()
        mThumbY = (mCircleCenterY - (mCircleRadius - thumbSize / 2 - mBorderThickness) * sin(mAngle)).toInt()
        arcRect.set(mCircleCenterX - mCircleRadius, mCircleCenterY + mCircleRadius, mCircleCenterX + mCircleRadius, mCircleCenterY - mCircleRadius)
        arcRectF.set(arcRect)
        arcRectF.sort()
        mPaint.color = mColor1
        mPaint.style = Paint.Style.FILL
        canvas.drawCircle(mThumbX.toFloat(), mThumbY.toFloat(), (thumbSize / 2).toFloat(), mPaint)
        mPaint.color = mBorderColor
        mPaint.style = Paint.Style.STROKE
        // The outline still uses mBorderThickness as its stroke width, set on the paint above.
        canvas.drawCircle(mThumbX.toFloat(), mThumbY.toFloat(), (thumbSize / 2).toFloat(), mPaint)
    }

    private fun fromDrawingAngleToRadians(angleInDegrees: Double): Double {
        val angleInRadians = Math.abs(Math.toRadians(angleInDegrees))
        return -angleInRadians
    }

    private val arcRectF = RectF()
    private val arcRect = Rect()
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!mIsSlidable) return true
        // While the controller reports the drawing view is being touched, the slider ignores input
        // but still consumes it.
        if (DiagramEditorStackPropertyController.isDrawViewTouching) return true
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val x = ev.x.toInt()
                val y = ev.y.toInt()
                var isThumbTouched = false
                // The hit box is a square extending startThumbSize on each side of the last drawn
                // thumb centre, which is twice the drawn thumb radius.
                if (x < mThumbX + startThumbSize && x > mThumbX - startThumbSize && y < mThumbY + startThumbSize && y > mThumbY - startThumbSize) {
                    isThumbTouched = true
                }
                if (isThumbTouched) {
                    mIsThumbSelected = true
                    // A touch on the thumb immediately moves it to the touch's angle.
                    updateSliderState(x, y)
                }
                // 0: slider touched
                if (mListener != null && mIsThumbSelected) mListener!!.onSliderEvent(0)
            }
            // Only a gesture that began on the thumb can drag it.
            MotionEvent.ACTION_MOVE -> if (mIsThumbSelected) {
                val x = ev.x.toInt()
                val y = ev.y.toInt()
                updateSliderState(x, y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 1: slider released (or the gesture taken away)
                if (mListener != null && mIsThumbSelected) mListener!!.onSliderEvent(1)
                // Cleared after the release callback, so a later gesture must hit the thumb again.
                mIsThumbSelected = false
            }
        }
        // Redraws after every event, even ones that changed nothing.
        invalidate()
        return true
    }

    private fun updateSliderState(touchX: Int, touchY: Int) {
        val distanceFromCircleCenterX = touchX - mCircleCenterX
        val distanceFromCircleCenterY = mCircleCenterY - touchY // to have normal human coordinates
        // The exact centre has no angle, so the thumb stays where it is.
        if (distanceFromCircleCenterX == 0 && distanceFromCircleCenterY == 0) return
        // acos gives 0 to π, and a touch below the centre negates it. Example: dx=10, dy=-10 gives
        // acos(10/14.14) = π/4, which becomes -π/4.
        var angleValueInRadians = Math.acos(distanceFromCircleCenterX / sqrt(distanceFromCircleCenterX.toDouble().pow(2.0) +
                distanceFromCircleCenterY.toDouble().pow(2.0)))
        if (distanceFromCircleCenterY < 0) {
            angleValueInRadians = -angleValueInRadians
        }
        mAngle = angleValueInRadians
        // Reports the new angle in radians on each update, including the first press on the thumb.
        if (mListener != null) mListener!!.onSliderMoved(mAngle.toFloat())
    }

    interface OnCircularGradientSliderEventListener {
        fun onSliderMoved(angle: Float)
        fun onSliderEvent(event: Int)
    }

    companion object {
        /**
         * Passing this to setThumbSize leaves the current thumb size unchanged.
         */
        const val THUMB_SIZE_NOT_DEFINED = -1
    }
}
