package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.dalrelix.talrorex.colorsystemandroid.misc.ColorMapDrawMode
import edu.talrorex.colorsystem.R
import kotlin.math.max

/**
 * The interactive colour map: the map image with the natural and target level pins and three eye
 * droppers over it. Dragging a pin or an active dropper takes the image's colour under its point
 * (a pin's tip, a dropper's centre) and reports it through ColorMapViewInterface. The dominant
 * pigment of the target level is its strongest colour channel alone, and the resulting colour is
 * the even mix (channel average) of the active droppers' colours.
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
    private val _imageView = ImageView(context)
    private var _bitmap: Bitmap? = null
    /**
     * Stays NONE while no control is being dragged. ACTION_MOVE events are ignored until
     * ACTION_DOWN lands on a control.
     */
    private var _drawMode = ColorMapDrawMode.NONE

    private var _naturalPin: LevelSelectView? = null
    private var _targetPin: LevelSelectView? = null
    private val _droppers = ArrayList<EyeDropperView>()
    /** The sampling point of each control, by the draw mode that moves it. */
    private val _points = HashMap<ColorMapDrawMode, PointF>()

    init {
        // FIT_XY stretches the bitmap to the view. Because setBitmap scales the bitmap to the
        // view's size, a touch point in view coordinates is also a pixel of the bitmap.
        _imageView.scaleType = ImageView.ScaleType.FIT_XY
        addView(_imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setColorMapViewListener(listener: ColorMapViewInterface) {
        _listener = listener
    }

    /** Places the two level pins and the three (inactive) eye droppers at their starting points. */
    fun addControls() {
        // Needs a laid-out view: before layout, width and height are 0, so every control gets size
        // 0 and clamps to 0,0. For example, 800 x 600 gives 100-pixel controls.
        val size = max(width, height) / 8
        _naturalPin = LevelSelectView(context).apply { setLabelTextAndRender("N") }
        _targetPin = LevelSelectView(context).apply { setLabelTextAndRender("T") }
        addView(_naturalPin, LayoutParams(size, size))
        addView(_targetPin, LayoutParams(size, size))
        // Droppers are added after the pins, so they draw on top. controlAt checks them in the
        // reverse of this order.
        for (label in listOf("1", "2", "3")) {
            // Starting invisible means starting inactive. isActive and controlAt both go by
            // visibility.
            val dropper = EyeDropperView(context).apply { setLabelTextAndRender(label); visibility = View.INVISIBLE }
            _droppers.add(dropper)
            addView(dropper, LayoutParams(size, size))
        }
        // Starting points are fractions of the view, so they land in the same places on any screen
        // size.
        move(ColorMapDrawMode.NATURAL_LEVEL, width * 0.25f, height * 0.5f)
        move(ColorMapDrawMode.TARGET_LEVEL, width * 0.75f, height * 0.5f)
        move(ColorMapDrawMode.COLOR_1, width * 0.3f, height * 0.3f)
        move(ColorMapDrawMode.COLOR_2, width * 0.5f, height * 0.5f)
        move(ColorMapDrawMode.COLOR_3, width * 0.7f, height * 0.7f)
    }

    /** Shows the colour map scaled to this view, so a control's point is a pixel of it, and reports every control's colour. */
    fun setBitmap() {
        val source = BitmapFactory.decodeResource(resources, R.drawable.color_map)
        // max(..., 1) keeps createScaledBitmap from getting a zero size, which it rejects. Passing
        // false scales without filtering, so the controls sample the map's own colours and never a
        // blend of neighbouring pixels.
        _bitmap = Bitmap.createScaledBitmap(source, max(width, 1), max(height, 1), false)
        _imageView.setImageBitmap(_bitmap)
        // Only controls already placed by addControls have a point. Called before addControls,
        // this reports nothing but a transparent result.
        for (mode in _points.keys) {
            report(mode, null)
        }
        reportResult()
    }

    fun toggleColor1Control(isActive: Boolean?) = toggle(ColorMapDrawMode.COLOR_1, isActive)

    fun toggleColor2Control(isActive: Boolean?) = toggle(ColorMapDrawMode.COLOR_2, isActive)

    fun toggleColor3Control(isActive: Boolean?) = toggle(ColorMapDrawMode.COLOR_3, isActive)

    /** A null isActive turns the dropper on when it is off and off when it is on. */
    private fun toggle(mode: ColorMapDrawMode, isActive: Boolean?) {
        val dropper = control(mode) ?: return
        // For example, a null isActive with the dropper visible gives false and hides it.
        val active = isActive ?: (dropper.visibility != View.VISIBLE)
        dropper.visibility = if (active) View.VISIBLE else View.INVISIBLE
        // Visibility is set first so that report and reportResult see the new active state.
        report(mode, active)
        reportResult()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                _drawMode = controlAt(event.x, event.y)
                if (_drawMode == ColorMapDrawMode.NONE) {
                    // Returning false on ACTION_DOWN means this view gets no further events of
                    // that gesture, so touches away from every control pass through.
                    return false
                }
                drag(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> if (_drawMode != ColorMapDrawMode.NONE) drag(event.x, event.y)
            else -> _drawMode = ColorMapDrawMode.NONE
        }
        return true
    }

    private fun drag(x: Float, y: Float) {
        move(_drawMode, x, y)
        report(_drawMode, null)
        // The pins do not feed the mix, so the resulting colour is only re-reported when a dropper
        // moves.
        if (_drawMode != ColorMapDrawMode.NATURAL_LEVEL && _drawMode != ColorMapDrawMode.TARGET_LEVEL) {
            reportResult()
        }
    }

    private fun control(mode: ColorMapDrawMode): View? = when (mode) {
        ColorMapDrawMode.NATURAL_LEVEL -> _naturalPin
        ColorMapDrawMode.TARGET_LEVEL -> _targetPin
        ColorMapDrawMode.COLOR_1 -> _droppers.getOrNull(0)
        ColorMapDrawMode.COLOR_2 -> _droppers.getOrNull(1)
        ColorMapDrawMode.COLOR_3 -> _droppers.getOrNull(2)
        ColorMapDrawMode.NONE -> null
    }

    /** The topmost visible control under the touch: the droppers, then the target and natural pins. */
    private fun controlAt(x: Float, y: Float): ColorMapDrawMode {
        // This is the reverse of addView order, so when controls overlap, the one drawn on top is
        // grabbed.
        val order = listOf(ColorMapDrawMode.COLOR_3, ColorMapDrawMode.COLOR_2, ColorMapDrawMode.COLOR_1,
                ColorMapDrawMode.TARGET_LEVEL, ColorMapDrawMode.NATURAL_LEVEL)
        return order.firstOrNull { mode ->
            val view = control(mode)
            // Hit boxes use the size given at addView. Invisible (inactive) droppers cannot be
            // grabbed.
            view != null && view.visibility == View.VISIBLE &&
                    x >= view.x && x <= view.x + view.layoutParams.width && y >= view.y && y <= view.y + view.layoutParams.height
        } ?: ColorMapDrawMode.NONE
    }

    /** Moves a control so that its sampling point (a pin's tip, a dropper's centre) is at x, y within the map. */
    private fun move(mode: ColorMapDrawMode, x: Float, y: Float) {
        val view = control(mode) ?: return
        // Clamps to the last pixel: an 800-wide view keeps x within 0..799. max(..., 0) keeps the
        // range valid when the view has no size, because coerceIn rejects a maximum below the
        // minimum.
        val point = PointF(x.coerceIn(0f, max(width - 1, 0).toFloat()), y.coerceIn(0f, max(height - 1, 0).toFloat()))
        _points[mode] = point
        val size = view.layoutParams.width
        view.x = point.x - size / 2f
        // A pin's tip is its bottom centre; a dropper's point is its centre. For example, with
        // size 100 and point (200, 300), a pin sits at (150, 200) and a dropper at (150, 250).
        view.y = if (view is LevelSelectView) point.y - size else point.y - size / 2f
    }

    private fun colorAt(mode: ColorMapDrawMode): Int {
        // Transparent before setBitmap, or for a control that was never placed.
        val bitmap = _bitmap ?: return Color.TRANSPARENT
        val point = _points[mode] ?: return Color.TRANSPARENT
        // Clamped again because the bitmap keeps the size it had at setBitmap, while points follow
        // the view's current size.
        return bitmap.getPixel(point.x.toInt().coerceIn(0, bitmap.width - 1), point.y.toInt().coerceIn(0, bitmap.height - 1))
    }

    private fun report(mode: ColorMapDrawMode, isActive: Boolean?) {
        // With no listener, no colour is even sampled.
        val listener = _listener ?: return
        val color = colorAt(mode)
        when (mode) {
            ColorMapDrawMode.NATURAL_LEVEL -> listener.didUpdateNaturalLevel(this, color)
            ColorMapDrawMode.TARGET_LEVEL -> listener.didUpdateTargetLevel(this, color, dominantPigment(color))
            ColorMapDrawMode.COLOR_1 -> listener.didUpdateColor1(this, color, isActive)
            ColorMapDrawMode.COLOR_2 -> listener.didUpdateColor2(this, color, isActive)
            ColorMapDrawMode.COLOR_3 -> listener.didUpdateColor3(this, color, isActive)
            ColorMapDrawMode.NONE -> {}
        }
    }

    private fun isActive(mode: ColorMapDrawMode) = control(mode)?.visibility == View.VISIBLE

    private fun reportResult() {
        // Inactive droppers are left out. With none active, mix returns transparent.
        val active = listOf(ColorMapDrawMode.COLOR_1, ColorMapDrawMode.COLOR_2, ColorMapDrawMode.COLOR_3).filter { isActive(it) }
        _listener?.didUpdateResultingColor(this, mix(active.map { colorAt(it) }),
                isActive(ColorMapDrawMode.COLOR_1), isActive(ColorMapDrawMode.COLOR_2), isActive(ColorMapDrawMode.COLOR_3))
    }

    companion object {
        /** The strongest of a colour's red, green and blue channels, alone; the first wins a tie. */
        fun dominantPigment(color: Int): Int {
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            // The order of the when branches settles ties: red beats green, and green beats blue.
            // For example, (200, 200, 50) gives rgb(200, 0, 0).
            return when (maxOf(red, green, blue)) {
                red -> Color.rgb(red, 0, 0)
                green -> Color.rgb(0, green, 0)
                else -> Color.rgb(0, 0, blue)
            }
        }

        /** The even mix of the colours: each channel's average; transparent for none. */
        fun mix(colors: List<Int>): Int {
            if (colors.isEmpty()) {
                return Color.TRANSPARENT
            }
            // Integer division truncates, and Color.rgb makes the result opaque. For example,
            // (255, 0, 0) and (0, 0, 255) give (127, 0, 127).
            return Color.rgb(colors.sumOf { Color.red(it) } / colors.size, colors.sumOf { Color.green(it) } / colors.size,
                    colors.sumOf { Color.blue(it) } / colors.size)
        }
    }
}
