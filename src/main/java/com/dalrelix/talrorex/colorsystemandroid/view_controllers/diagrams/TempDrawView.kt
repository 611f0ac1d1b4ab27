/*
 * Draws temporary preview figures into an off-screen bitmap, and onDraw copies that bitmap onto
 * the view. Each draw method follows the same steps. It resets the shared path and paint, clears
 * the whole bitmap, draws one figure, then calls invalidate, so only the latest preview is ever
 * visible. Point and stamp sizes come from DrawMath's distance between the two points and are
 * clamped by screen density. Stamp angles come from DrawMath's angleBetween. clearView erases the
 * bitmap without drawing anything new.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.dalrelix.talrorex.colorsystemandroid.models.DataPoint

import edu.talrorex.colorsystem.R

import kotlin.math.sqrt

import org.jetbrains.anko.windowManager

class TempDrawView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {

    /**
     * _canvas draws into _bitmap. Every draw method writes through _canvas and onDraw only copies
     * _bitmap, so figures never go straight onto the view's own canvas.
     */
    private lateinit var _bitmap: Bitmap
    private lateinit var _canvas: Canvas
    /**
     * _path and _paint are shared by all draw methods, and each method resets both before use, so
     * no style or geometry carries over between calls.
     */
    private var _path: Path = Path()
    private var _paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val _bitmapPaint = Paint(Paint.DITHER_FLAG)
    private val _defaultColor: Int = ResourcesCompat.getColor(resources, R.color.mediumGray, null)
    private val _drawMath = DrawMath()

    init {
        val metrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(metrics)

        // screen dimensions
        val screenWidth = metrics.widthPixels
        // Height is taken from the width, so the bitmap is a square whose side is the display
        // width in pixels; anything drawn outside that square is cut off.
        val screenHeight = screenWidth

        _bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
        _canvas = Canvas(_bitmap)

        _canvas.drawColor(Color.TRANSPARENT)

        // These settings last only until the first draw call, because every draw method calls
        // _paint.reset() and sets its own style.
        _paint = Paint()
        _paint.isAntiAlias = true
        _paint.isDither = true
        _paint.color = _defaultColor
        _paint.style = Paint.Style.STROKE
        _paint.strokeJoin = Paint.Join.ROUND
        _paint.strokeCap = Paint.Cap.ROUND
        _paint.xfermode = null
        _paint.alpha = 0xff
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(_bitmap, 0f, 0f, _bitmapPaint)
    }

    /**
     * CLEAR mode is needed to wipe the pixels, because drawing TRANSPARENT with the default blend
     * mode would leave existing pixels unchanged.
     */
    fun clearView() {
        _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        invalidate()
    }

    fun drawTempLine(start: PointF, end: PointF) {

        _path.reset()
        _paint.reset()
        _paint.style = Paint.Style.STROKE
        _paint.color = _defaultColor
        _paint.strokeCap = Paint.Cap.SQUARE
        _paint.strokeWidth = 2f

        // Clearing before drawing makes each call replace the previous preview instead of adding
        // to it.
        _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // draw path
        _path.moveTo(start.x, start.y)
        _path.lineTo(end.x, end.y)
        _canvas.drawPath(_path, _paint)

        invalidate()
    }

    /**
     * Draws a quadratic curve from start to end, bent toward middleControl; the curve does not
     * pass through the control point unless all three points are collinear.
     */
    fun drawTempLine(start: PointF, end: PointF, middleControl: PointF) {

        _path.reset()
        _paint.reset()
        _paint.style = Paint.Style.STROKE
        _paint.color = _defaultColor
        _paint.strokeCap = Paint.Cap.SQUARE
        _paint.strokeWidth = 2f

        _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // draw path
        _path.moveTo(start.x, start.y)
        _path.quadTo(middleControl.x, middleControl.y, end.x, end.y)
        _canvas.drawPath(_path, _paint)

        invalidate()
    }

    /**
     * Both segments are one path, so the corner at toMiddle is joined as a single stroke rather
     * than two separate lines.
     */
    fun drawTempStraightLinesFrom(start: PointF, toMiddle: PointF, toEnd: PointF) {

        _path.reset()
        _paint.reset()
        _paint.style = Paint.Style.STROKE
        _paint.color = _defaultColor
        _paint.strokeCap = Paint.Cap.SQUARE
        _paint.strokeWidth = 2f

        _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // draw path
        _path.moveTo(start.x, start.y)
        _path.lineTo(toMiddle.x, toMiddle.y)
        _path.lineTo(toEnd.x, toEnd.y)
        _canvas.drawPath(_path, _paint)

        invalidate()
    }

    fun drawTempPointWithPoints(start: PointF, end: PointF) {

        _path.reset()
        _paint.reset()
        _paint.style = Paint.Style.FILL
        _paint.color = _defaultColor

        _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // The radius is the square root of distanceBetween times 0.75, then clamped to 1..6
        // density units. For example, if distanceBetween returns 64 on a density-2 screen, sqrt
        // gives 8 and 0.75 gives 6 px, which lies inside 2..12 px, so it stays 6.
        var radius: Float = sqrt(_drawMath.distanceBetween(start, end).toDouble()).toFloat() * .75f

        // check points size limit
        val metrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(metrics)
        if (radius < 1 * metrics.density) {
            radius = 1 * metrics.density
        }
        else if (radius > 6 * metrics.density) {
            radius = 6 * metrics.density
        }

        // draw path
        _path.moveTo(start.x, start.y)
        // The circle is centred on start, and end only sets its size; FILL style makes it a solid
        // dot.
        _path.addCircle(start.x, start.y, radius, Path.Direction.CW)
        _canvas.drawPath(_path, _paint)

        invalidate()
    }

    fun drawTempStampWithPoints(start: PointF, end: PointF, andStampFileID: Int) {

        _path.reset()
        _paint.reset()
        _paint.style = Paint.Style.STROKE
        _paint.color = _defaultColor

        _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // define stamp size
        var radius: Double = sqrt(_drawMath.distanceBetween(start, end).toDouble()) * .75

        // check points size limit
        val metrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(metrics)
        // Same size rule as the point, but clamped to 5..10 density units, which is 10..20 px on a
        // density-2 screen.
        if (radius < 5 * metrics.density) {
            radius = 5 * metrics.density.toDouble()
        } else if (radius > 10 * metrics.density) {
            radius = 10 * metrics.density.toDouble()
        }

        val stampBitmap = BitmapFactory.decodeResource(context.resources, andStampFileID)

        // Dividing by 40 turns the radius into a bitmap scale: a 20 px radius gives 0.5, so an 80
        // px wide stamp image is drawn 40 px wide.
        val scale: Float = ((radius / 1) / 40).toFloat()
        val stampWidth = (stampBitmap.width * scale)
        val stampHeight = (stampBitmap.height * scale)
        // angleBetween's result is negated, converted from radians to degrees and offset by 90
        // degrees before it is used as the canvas rotation.
        val angle: Float = (90 + Math.toDegrees(-_drawMath.angleBetween(start, end).toDouble())).toFloat()

        // save and restore limit the rotation to this one bitmap draw; without restore, later
        // calls would draw in rotated coordinates.
        _canvas.save()
        _canvas.rotate(angle, start.x, start.y)
        // The rectangle's left edge is at start.x and it is centred vertically on start.y, so the
        // rotation pivots around the middle of the stamp's left edge.
        _canvas.drawBitmap(stampBitmap, null, RectF(start.x, start.y - (stampHeight * .50).toFloat(),
            start.x + stampWidth, start.y + stampHeight - (stampHeight * .50).toFloat()), null)
        _canvas.restore()

        invalidate()
    }

    /**
     * Strokes a closed outline 5 px wide through the points in list order.
     */
    fun drawTempShapeWithPointArr(points: ArrayList<DataPoint>) {

        _path.reset()
        _paint.reset()
        _paint.style = Paint.Style.STROKE
        _paint.color = _defaultColor
        _paint.strokeCap = Paint.Cap.SQUARE
        _paint.strokeWidth = 5f

        _canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // determine bounds
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = Float.MIN_VALUE
        var maxY = Float.MIN_VALUE
        // firstPoint is kept so the path can return to it after the loop; with an empty list it
        // stays (0,0) and the loop adds nothing.
        var firstPoint: DataPoint = DataPoint(0f, 0f)

        for (i in 0 until points.size) {
            val point = points[i]

            if (i == 0) {
                _path.moveTo(point.x, point.y)
                firstPoint = point
            } else {
                _path.lineTo(point.x, point.y)
            }

            if (point.x < minX) {
                minX = point.x
            }
            if (point.y < minY) {
                minY = point.y
            }
            if (point.x > maxX) {
                maxX = point.x
            }
            if (point.y > maxY) {
                maxY = point.y
            }
        }

        // connect shape's start to end
        _path.lineTo(firstPoint.x, firstPoint.y)

        // bind the path and draw
        _canvas.drawPath(_path, _paint)
        invalidate()
    }
}
