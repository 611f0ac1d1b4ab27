package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewDrawType
import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewFillType
import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewLineType
import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewModifiers
import com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController
import com.dalrelix.talrorex.colorsystemandroid.models.DataPoint
import com.dalrelix.talrorex.colorsystemandroid.models.PointData

import edu.talrorex.colorsystem.R

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.windowManager
import org.json.JSONArray

/**
 * The view measures itself as a square of the screen's width, and the cache bitmap has that same
 * size, so history coordinates are pixels of that square.
 */
class DrawView
	@JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyle: Int = 0
	) : FrameLayout(context, attrs, defStyle) {

	// Callbacks to the host: a tap on a selector, a tap on a line's or shape's options control
	// (passing that control view and the record index), and a request to show a cancel-only alert.
	interface DrawViewInterface {
		fun didTouchSelectionOnDrawView()
		fun goEditLine(forView: ImageView, alongIndex: Int)
		fun goEditShape(forView: ImageView, alongIndex: Int)
		fun showCancelAlertWithTitle(withTitle: String, andMessage: String)
	}

	// DEFAULT_LINE_WIDTH is the stroke width before any tool is applied and is not scaled by
	// density; INVALID_POINTER_ID marks that no pointer is being tracked.
	companion object {
		const val DEFAULT_BACKGROUND_COLOR = Color.WHITE
		const val DEFAULT_LINE_WIDTH = 5f
		const val INVALID_POINTER_ID = -1
	}

	// Calls to the host go through a safe call, so with no listener set, alerts and edit requests
	// are skipped.
	private var _listener: DrawViewInterface? = null
	fun setDrawViewInterface(listener: DrawViewInterface) {
		_listener = listener
	}
	private val _defaultColor = ResourcesCompat.getColor(resources, R.color.drawGreen, null)
	// Records in drawing order; a record's position is the index used by selection, selector ids
	// and the editor callbacks. Lines keep start and end as pts[0] and pts[1], with an optional
	// curve control as pts[2], while shapes keep their vertices.
	var _drawHistory = arrayListOf<PointData>()
		private set
	// Redo stack: undo and removeShape push onto it, redo pops from its end, and starting a new
	// record clears it.
	var _undoDrawHistory = arrayListOf<PointData>()
		private set
	// Each entry is a JSON array whose first element is an [x, y] pair; snapToPoints scales these
	// pairs by a fixed factor and offers them as snap targets.
	private var _scalpPoints: JSONArray? = null
	fun setScalpPoints(points: JSONArray) {
		_scalpPoints = points
	}
	// Index into _drawHistory of the selected record, or -1 for none. Most editing methods index
	// _drawHistory with it directly, so they need a valid selection.
	private var _selectIndex = -1
	// Vertex of the selected shape that a handle touch picked; removeSelectedShapePoint and the
	// SHAPE_POINT gesture act on it.
	private var _selectedShapePointIndex = -1
	// Edit controls are built once and reused. They are added to and removed from this layout as
	// the selection changes, and stay 0 by 0 until placed.
	private var _startPointEditControl = ImageView(context, attrs, defStyle)
	private var _middlePointEditControl = ImageView(context, attrs, defStyle)
	private var _endPointEditControl = ImageView(context, attrs, defStyle)
	private var _shapeOptionEditControl = ImageView(context, attrs, defStyle)
	private var _optionEditControl = ImageView(context, attrs, defStyle)
	private var _moveEntireControl = ImageView(context, attrs, defStyle)
	// Unzoomed frames of the edit controls, recorded when each control is placed;
	// updateScaleForControlPoints derives every zoomed position and size from these.
	private var _startPointOriginalFrame = RectF(0f, 0f, 0f, 0f)
	private var _middlePointOriginalFrame = RectF(0f, 0f, 0f, 0f)
	private var _endPointOriginalFrame = RectF(0f, 0f, 0f, 0f)
	private var _moveEntireOriginalFrame = RectF(0f, 0f, 0f, 0f)
	private var _optionEditOriginalFrame = RectF(0f, 0f, 0f, 0f)
	private var _shapePointEditControlOriginalFrame = RectF(0f, 0f, 0f, 0f)
	// Per record index, a control-sized square centred on each vertex of that shape.
	private var _shapeModifierOriginFrameDict = mutableMapOf<Int, ArrayList<RectF>>()
	// Unzoomed frames of selector views keyed by view id, which is the record index times 3 plus
	// 0, 1 or 2.
	private val _selectViewOriginFrames = mutableMapOf<Int, RectF>()
	// Direction of the previous smoothed segment while a shape is being traced; drawToCache
	// compares each new segment against it.
	private var _freehandAngle = 0.0
	private val _drawMath = DrawMath()
	private var _isRenderingThumbnail = false
	private val _bitmapPaint = Paint(Paint.DITHER_FLAG)
	private var _backgroundImage: Bitmap? = null
	// Gradient angle used by new records and by GRADIENT fills; it is passed to cos and sin
	// unchanged.
	private var _currentFillAngle = 0f
	// region Drawing Attributes
	var _currentToolType = DrawViewToolType.GREEN_SEGMENTS
	// Which control or kind of touch the current gesture started on. touchesBegan sets it once,
	// and touchesMoved and touchesEnd read it.
	private var _currentModifier = DrawViewModifiers.NONE
	private var _currentLineType = DrawViewLineType.LINE_SOLID
	private var _currentDrawType = DrawViewDrawType.ARROW
	private var _currentFillType = DrawViewFillType.FILL_SOLID
	private var _currentFillColors = arrayListOf<Int>()
	// Drawable resource drawn as the background when no background image is set.
	private var _currentHeadSheetImageID = -1
	// Drawable resource for STAMP draw types, or -1 for tools that stamp nothing.
	private var _currentStampFileId = -1
	// endregion

	private var _activePointerID = INVALID_POINTER_ID
	// A plain coloured view used as the live preview of a straight drag: it is sized to the drag
	// length and rotated about its left edge.
	private val _tempToolPathDisplay = View(context, attrs, defStyle)

	// Points
	private var _startPoint = PointF(0f, 0f)
	// The last three touch points while tracing a shape, oldest first; drawToCache draws a
	// smoothed curve from _point1 to _point2 and uses _point0 to shape it.
	private var _point0 = PointF(0f, 0f)
	private var _point1 = PointF(0f, 0f)
	private var _point2 = PointF(0f, 0f)
	// Last vertex recorded for the shape being traced; a new vertex must lie farther than a set
	// distance from it.
	private var _lastShapePoint = PointF(0f, 0f)
	// Centre of the vertex handle hit in touchesBegan, used to place the shape option control.
	private var _centerOfShapeModifyView = PointF(0f, 0f)
	private var _shapeOptionEditControlPTOffsetFrom = PointF(0f, 0f)
	// The selected line's committed curve control point; touchesBegan copies it into
	// _curveNewControlPoint, which drags then change.
	private var _curveControlPoint = PointF(0f, 0f)
	private var _curveNewControlPoint = PointF(0f, 0f)
	// Start and end of the selected line as the edit controls show them; drags change these, and
	// touchesEnd writes them into the record.
	private var _curveControlStart = PointF(0f, 0f)
	private var _curveControlEnd = PointF(0f, 0f)
	// Touch position of the previous MOVE_ENTIRE event; each move applies only the change since
	// that event.
	private var _moveEntireLastPt = PointF(0f, 0f)

	// Other Props.
	private var _snapThreshold = 8.0
	// Control size in pixels once init scales it by scaledDensity. For example, 30 at a
	// scaledDensity of 2 gives 60, and the insets below become 20.
	private var _controlPointWidthHeight = 30f
	private var _curveControlAngle = 0f
	private var _lastZoom = 1f
	// Set when the tracked pointer ended through ACTION_POINTER_UP, so the later ACTION_UP does
	// not end the gesture twice.
	private var _actionUpHandled = false
	// True when the current gesture edits or selects existing work instead of creating a record.
	private var _cancelDraw = false
	private val _screenWidth: Int
	// Margin kept from the view edges when moving lines or shapes and when placing option
	// controls.
	private var _controlPointInsets = 0

	// cache
	private lateinit var _bitmap: Bitmap
	// Canvas over _bitmap; all finished drawing goes here, and onDraw copies the bitmap to the
	// screen.
	private lateinit var _canvas: Canvas

	// draw
	private var _path = Path()
	// Shared paint that every draw method resets and reconfigures, so no method may rely on
	// settings left by another.
	private var _paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private var _currentColor = Color.BLACK
	// Stroke width for the active tool, in pixels once applyDrawToolWithPointData multiplies it by
	// density.
	private var _currentStrokeWidth = 0f

	// Child overlay for previews of edit drags; it is the first child added and is cleared when a
	// gesture ends.
	private val _tempDrawView = TempDrawView(context, attrs)

	// The screen width fixes both the view size and the square cache bitmap, so the bitmap is
	// created here once and never resized.
	init {
		setLayerType(View.LAYER_TYPE_HARDWARE, _paint)
		val displayMetrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(displayMetrics)
		_screenWidth = displayMetrics.widthPixels
		// Snap distance and control size are given in scaled pixels; with scaledDensity 2 the snap
		// threshold becomes 16 pixels.
		_snapThreshold *= displayMetrics.scaledDensity
		_controlPointWidthHeight *= displayMetrics.scaledDensity
		_controlPointInsets = (_controlPointWidthHeight / 3).roundToInt()
		// setup canvas
		_bitmap = Bitmap.createBitmap(_screenWidth, _screenWidth, Bitmap.Config.ARGB_8888)
		_canvas = Canvas(_bitmap)
		// setup paint
		_paint = Paint()
		_paint.isAntiAlias = true
		_paint.isDither = true
		_paint.color = _defaultColor
		_paint.style = Paint.Style.STROKE
		_paint.strokeJoin = Paint.Join.ROUND
		_paint.strokeCap = Paint.Cap.ROUND
		_paint.xfermode = null
		_paint.alpha = 0xff
		_currentColor = _defaultColor
		_currentStrokeWidth = DEFAULT_LINE_WIDTH
		backgroundColor = DEFAULT_BACKGROUND_COLOR
		// setup control views
		_startPointEditControl.setImageResource(R.drawable.resize)
		_middlePointEditControl.setImageResource(R.drawable.resize)
		_endPointEditControl.setImageResource(R.drawable.resize)
		_optionEditControl.setImageResource(R.drawable.options)
		_shapeOptionEditControl.setImageResource(R.drawable.options)
		_moveEntireControl.setImageResource(R.drawable.move_entire)
		// Zero-sized until a placement method gives them a frame.
		_startPointEditControl.layoutParams = FrameLayout.LayoutParams(0, 0)
		_middlePointEditControl.layoutParams = FrameLayout.LayoutParams(0, 0)
		_endPointEditControl.layoutParams = FrameLayout.LayoutParams(0, 0)
		_optionEditControl.layoutParams = FrameLayout.LayoutParams(0, 0)
		_moveEntireControl.layoutParams = FrameLayout.LayoutParams(0, 0)
		_shapeOptionEditControl.layoutParams = FrameLayout.LayoutParams(0, 0)
		_startPointEditControl.backgroundColor = Color.TRANSPARENT
		_middlePointEditControl.backgroundColor = Color.TRANSPARENT
		_endPointEditControl.backgroundColor = Color.TRANSPARENT
		_optionEditControl.backgroundColor = Color.TRANSPARENT
		_moveEntireControl.backgroundColor = Color.TRANSPARENT
		_shapeOptionEditControl.backgroundColor = Color.TRANSPARENT
		_tempDrawView.layoutParams = FrameLayout.LayoutParams(0, 0)
		_tempDrawView.backgroundColor = Color.TRANSPARENT
		// Added first, so it sits beneath every control added later.
		addView(_tempDrawView)
	}

	// region ZOOM FUNCTION
	fun setZoom(zoom: Float) {
		// The stored zoom is reused by every later placement and render, so controls created
		// afterwards get the same scale.
		_lastZoom = zoom
		Log.d("devTag", "ZOOM CHANGED TO $zoom")
		updateScaleForControlPoints(zoom)
	}

	fun setHeadSheetImageID(imageID: Int) {_currentHeadSheetImageID = imageID}

	// The view keeps the passed list itself, so later edits here also change the caller's list;
	// the history is redrawn at once.
	fun setDrawHistory(drawHistory: ArrayList<PointData>) {
		this._drawHistory = drawHistory
		renderHistory()
	}

	// Only replaces the redo stack; nothing is redrawn.
	fun setUndoDrawHistory(drawHistory: ArrayList<PointData>) {
		this._undoDrawHistory = drawHistory
	}

	// When true, onDraw skips clearing its canvas before drawing the cache bitmap.
	fun setIsRenderingThumbnail(willRenderThumbnail: Boolean) {
		this._isRenderingThumbnail = willRenderThumbnail
	}

	// Passing null makes renderHistory fall back to the head-sheet resource.
	fun setBackgroundImage(image: Bitmap?, renderAfterSetting: Boolean) {
		this._backgroundImage = image
		if (renderAfterSetting) {
			renderHistory()
		}
	}

	// Only copies the cached bitmap; all drawing work happens earlier on _canvas, and the
	// invalidate calls elsewhere trigger this.
	override fun onDraw(canvas: Canvas) {
		if (!this._isRenderingThumbnail) {
			// Clears to transparent so the bitmap's own transparent areas show what lies behind
			// the view.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
		}
		canvas.drawBitmap(this._bitmap, 0f, 0f, this._bitmapPaint)
	}

	// endregion

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// The parent measure runs first and is then overridden with a screen-width square, so the
		// view matches the bitmap size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		this.setMeasuredDimension(this._screenWidth, this._screenWidth)
		// The temp draw view's layout params are changed in place to the same square.
		val tempDWLayoutParams = this._tempDrawView.layoutParams
		tempDWLayoutParams.width = this._screenWidth
		tempDWLayoutParams.height = this._screenWidth
	}

	// Detaches every attached edit control, then the shape vertex handles. Selector views are left
	// alone; renderHistory removes those.
	private fun removeEditViews() {
		if (this.indexOfChild(this._middlePointEditControl) != -1) {
			this.removeView(this._middlePointEditControl)
		}
		if (this.indexOfChild(this._startPointEditControl) != -1) {
			this.removeView(this._startPointEditControl)
		}
		if (this.indexOfChild(this._endPointEditControl) != -1) {
			this.removeView(this._endPointEditControl)
		}
		if (this.indexOfChild(this._optionEditControl) != -1) {
			this.removeView(this._optionEditControl)
		}
		if (this.indexOfChild(this._moveEntireControl) != -1) {
			this.removeView(this._moveEntireControl)
		}
		if (this.indexOfChild(this._shapeOptionEditControl) != -1) {
			this.removeView(this._shapeOptionEditControl)
		}
		// Walks children from the end because each removal shifts the indices of the later
		// children.
		for (i in this.childCount-1 downTo 0) {
			val v = this.getChildAt(i)
			if (v is ShapeModifyView) {
				this.removeView(v)
				this._selectViewOriginFrames.remove(v.indexOfPoint)
			}
		}
	}

	// Both methods clear the selection and redraw. renderHistory also records the selector-mode
	// flag in the controller, so showSelectors turns selector mode on and hideSelectors turns it
	// off.
	fun showSelectors() {
		this.removeEditViews()
		_selectIndex = -1
		this.renderHistory(true)
	}

	fun hideSelectors() {
		this.removeEditViews()
		_selectIndex = -1
		this.renderHistory(false)
	}

	// Drops the record without pushing it to the redo stack, so redo cannot bring it back; at must
	// be a valid index.
	fun removeLine(at: Int) {
		this.removeEditViews()
		this._selectIndex = -1
		this._drawHistory.removeAt(at)
		this.renderHistory()
	}

	// Keeps a shape at three or more vertices. With four, one can be deleted; with three, the host
	// is asked to show an alert and nothing changes.
	fun removeSelectedShapePoint() {
		val dataPoint = _drawHistory[_selectIndex]
		if (dataPoint.pts.size <= 3) {
			val title = context.getString(R.string.cant_delete)
			val message = context.getString(R.string.must_have_3_points)
			this._listener?.showCancelAlertWithTitle(title, message)
			return
		}
		this.removeEditViews()
		dataPoint.pts.removeAt(this._selectedShapePointIndex)
		// The last remaining vertex becomes the selected one, so the index stays in range after
		// the list shrinks.
		this._selectedShapePointIndex = dataPoint.pts.size - 1
		this.renderHistory()
	}

	// Unlike removeLine, the removed record goes onto the redo stack, so redo restores it; an
	// out-of-range index only clears the selection and redraws.
	fun removeShape(withIndex: Int) {
		this.removeEditViews()
		_selectIndex = -1
		if (_drawHistory.size > withIndex) {
			val data = _drawHistory[withIndex]
			_undoDrawHistory.add(data)
			_drawHistory.removeAt(withIndex)
		}
		this.renderHistory()
	}

	// region EDIT CONTROLS RESIZE WITH ZOOM
	private fun updateScaleForControlPoints(withZoomLevel: Float) {
		// Rebuilds each control's position and size from its unzoomed frame at 1/zoom. Rotation is
		// cleared first and reapplied after, so the new position and size are set on an unrotated
		// view.
		val zoom = 1 / withZoomLevel

		this._middlePointEditControl.rotation = 0f
		this._startPointEditControl.rotation = 0f
		this._endPointEditControl.rotation = 0f

		// Keeps the control centred while its size shrinks by 1/zoom. With zoom 2 the factor is
		// 0.5, so a quarter of the stored width and height is added to the left and
		// top offsets.
		this._middlePointEditControl.x = _middlePointOriginalFrame.left + (_middlePointOriginalFrame.width().toDouble() * (1.0 - zoom) / 2).toInt()
		this._middlePointEditControl.y = _middlePointOriginalFrame.top + (_middlePointOriginalFrame.height().toDouble() * (1.0 - zoom) / 2).toInt()
		this._middlePointEditControl.layoutParams = FrameLayout.LayoutParams((_middlePointOriginalFrame.width() * zoom).toInt(), (_middlePointOriginalFrame.height() * zoom).toInt())

		this._startPointEditControl.x = _startPointOriginalFrame.left + (_startPointOriginalFrame.width().toDouble() * (1.0 - zoom) / 2).toInt()
		this._startPointEditControl.y = _startPointOriginalFrame.top + (_startPointOriginalFrame.height().toDouble() * (1.0 - zoom) / 2).toInt()
		this._startPointEditControl.layoutParams = FrameLayout.LayoutParams((_startPointOriginalFrame.width() * zoom).toInt(), (_startPointOriginalFrame.height() * zoom).toInt())

		this._endPointEditControl.x = _endPointOriginalFrame.left + (_endPointOriginalFrame.width().toDouble() * (1.0 - zoom) / 2).toInt()
		this._endPointEditControl.y = _endPointOriginalFrame.top + (_endPointOriginalFrame.height().toDouble() * (1.0 - zoom) / 2).toInt()
		this._endPointEditControl.layoutParams = FrameLayout.LayoutParams((_endPointOriginalFrame.width() * zoom).toInt(), (_endPointOriginalFrame.height() * zoom).toInt())

		this._optionEditControl.x = _optionEditOriginalFrame.left + (_optionEditOriginalFrame.width().toDouble() * (1.0 - zoom) / 2).toInt()
		this._optionEditControl.y = _optionEditOriginalFrame.top + (_optionEditOriginalFrame.height().toDouble() * (1.0 - zoom) / 2).toInt()
		this._optionEditControl.layoutParams = FrameLayout.LayoutParams((_optionEditOriginalFrame.width() * zoom).toInt(), (_optionEditOriginalFrame.height() * zoom).toInt())

		this._moveEntireControl.x = _moveEntireOriginalFrame.left + (_moveEntireOriginalFrame.width().toDouble() * (1.0 - zoom) / 2).toInt()
		this._moveEntireControl.y = _moveEntireOriginalFrame.top + (_moveEntireOriginalFrame.height().toDouble() * (1.0 - zoom) / 2).toInt()
		this._moveEntireControl.layoutParams = FrameLayout.LayoutParams((_moveEntireOriginalFrame.width() * zoom).toInt(), (_moveEntireOriginalFrame.height() * zoom).toInt())

		this._middlePointEditControl.rotation = this._curveControlAngle
		this._startPointEditControl.rotation = this._curveControlAngle
		this._endPointEditControl.rotation = this._curveControlAngle

		// Selector views are looked up by id; a view whose frame is missing is logged and left as
		// it is.
		for (i in 0 until this.childCount) {
			val v = this.getChildAt(i)
			if (v is SelectionView) {
				val origFrame = this._selectViewOriginFrames[v.id]
				if (origFrame == null) {
					Log.d("devTag", "selectView origin frame does not exist")
				} else {
					v.x = origFrame.left + (origFrame.width().toDouble() * (1.0 - zoom) / 2).toInt()
					v.y = origFrame.top + (origFrame.height().toDouble() * (1.0 - zoom) / 2).toInt()
					v.layoutParams = FrameLayout.LayoutParams((origFrame.width() * zoom).toInt(), (origFrame.height() * zoom).toInt())
				}
			}
		}

		// Stored so later calls without an explicit zoom reuse this level.
		this._lastZoom = withZoomLevel
	}
	// endregion

	// region CREATE LINE
	private fun drawToCache(event: MotionEvent) {
		// A negative touch x skips drawing. Otherwise one quadratic segment from _point1 to
		// _point2 is drawn straight into the cache, and _point2 may be recorded as a new shape
		// vertex.
		if (event.x > -1) {
			this._paint.reset()
			this._path.reset()
			this._paint.color = _currentColor
			this._paint.strokeCap = Paint.Cap.ROUND
			this._paint.strokeWidth = _currentStrokeWidth
			this.applyLineType()

			// Per coordinate, _point0 is used when it is above -1; otherwise _point1 stands in for
			// it.
			val prevPointX = (if (this._point0.x > -1) this._point0 else this._point1).x
			val prevPointY = (if (this._point0.y > -1) this._point0 else this._point1).y
			val mid1X = (prevPointX + this._point1.x) / 2.0
			val mid2X = (this._point1.x + this._point2.x) / 2.0
			val mid1Y = (prevPointY + this._point1.y) / 2.0
			val mid2Y = (this._point1.y + this._point2.y) / 2.0
			val dx1 = this._point1.x - prevPointX
			val dy1 = this._point1.y - prevPointY
			val length1 = sqrt(dx1 * dx1 + dy1 * dy1)
			val dx2 = this._point2.x - this._point1.x
			val dy2 = this._point2.y - this._point1.y
			// ratio is the first segment's share of the two segment lengths. Tracing prev (0,0),
			// p1 (10,0), p2 (20,0) gives mids 5 and 15 and a ratio of 0.5, so controlX = (15 - (5
			// + 10 * 0.5)) * 0.5 + 10 = 12.5.
			val ratio = (length1 / (sqrt(dx2 * dx2 + dy2 * dy2) + length1)).toDouble()

			// control point weighted by the lengths of the two segments
			val controlX = ((mid2X - (mid1X + (mid2X - mid1X) * ratio)) * 0.5 + this._point1.x).toFloat()
			val controlY = ((mid2Y - (mid1Y + (mid2Y - mid1Y) * ratio)) * 0.5 + this._point1.y).toFloat()

			this._path.moveTo(this._point1.x, this._point1.y)
			this._path.quadTo(controlX, controlY, this._point2.x, this._point2.y)
			this._canvas.drawPath(this._path, this._paint)

			// A vertex is kept only where the direction turns by more than 0.16 from the previous
			// segment and the point lies more than 20 scaled pixels from the last vertex (40
			// pixels at scaledDensity 2), so straight runs add no vertices.
			val angle = this._drawMath.angleBetween(this._point1, this._point2)
			if (this._drawMath.angleDifference(this._freehandAngle, angle) > 0.16) {
				val displayMetrics = DisplayMetrics()
				context.windowManager.defaultDisplay.getMetrics(displayMetrics)
				val lineMaxLength = 20 * displayMetrics.scaledDensity
				if (this._drawMath.distanceBetween(this._point2, this._lastShapePoint) > lineMaxLength) {
					this.appendPointToHistoryRecord(this._point2)
					this._lastShapePoint = this._point2
				}
			}

			// The angle is updated on every segment, so the turn test compares neighbouring
			// segments, not the direction at the last vertex.
			this._freehandAngle = angle
			this.invalidate()
		}
	}
	// endregion

	// region DRAWING HISTORY
	private fun initDrawHistoryRecord() {
		// Starting a new record invalidates redo. The record takes the current tool, stroke
		// colour, fill colours and fill angle with no points yet, and callers append points
		// afterwards.
		_undoDrawHistory.clear()
		val emptyData = PointData(
				arrayListOf<DataPoint>(),
				_currentToolType.ordinal,
				_currentColor,
				_currentFillColors,
				_currentFillAngle)
		this._drawHistory.add(emptyData)
	}

	private fun appendPointToHistoryRecord(pt: PointF) {
		// Always appends to the last record, which during creation is the one
		// initDrawHistoryRecord just added.
		this._drawHistory.last().pts.add(DataPoint(pt.x, pt.y))
	}

	// Sets the curve control as the third point: [start, end] becomes [start, end, c], and [start,
	// end, c] becomes [start, end, c']. A record with more than three points has only its last
	// point replaced.
	private fun applyRecordControlPoint(withControlPT: PointF) {
		val dataPoint = DataPoint(withControlPT.x, withControlPT.y)
		if (this._drawHistory[this._selectIndex].pts.size < 3) {
			this._drawHistory[this._selectIndex].pts.add(dataPoint)
		} else {
			this._drawHistory[this._selectIndex].pts.removeAt(this._drawHistory[this._selectIndex].pts.lastIndex)
			this._drawHistory[this._selectIndex].pts.add(dataPoint)
		}
	}

	// Replaces every point of the selected record with exactly [start, end, control], so any line
	// edited by an end drag or a move gains a control point.
	private fun updateRecordPoints(withStartPt: PointF, endPT: PointF, controlPT: PointF) {
		val ptOne = DataPoint(withStartPt.x, withStartPt.y)
		val ptTwo = DataPoint(endPT.x, endPT.y)
		val ptCont = DataPoint(controlPT.x, controlPT.y)
		for (i in this._drawHistory[this._selectIndex].pts.size-1 downTo 0) {
			this._drawHistory[this._selectIndex].pts.removeAt(i)
		}
		this._drawHistory[this._selectIndex].pts.add(ptOne)
		this._drawHistory[this._selectIndex].pts.add(ptTwo)
		this._drawHistory[this._selectIndex].pts.add(ptCont)
	}

	// Example: with a 60-pixel control and a vertex at (100,100), the frame is (70,70)-(130,130).
	private fun updateShapeModifierOrigFrameDictWithPtArr(ptArr: ArrayList<DataPoint>, key: Int) {
		val frameArr = arrayListOf<RectF>()
		for (pt in ptArr) {
			frameArr.add(RectF(
				pt.x - (this._controlPointWidthHeight * 0.5f),
				pt.y - (this._controlPointWidthHeight * 0.5f),
				pt.x - (this._controlPointWidthHeight * 0.5f) +  this._controlPointWidthHeight,
				pt.y - (this._controlPointWidthHeight * 0.5f) +  this._controlPointWidthHeight))
		}
		this._shapeModifierOriginFrameDict[key] = frameArr
	}

	// Puts a new DataPoint in the slot rather than changing the old one.
	private fun updateShapePointWith(withNewPosition: PointF, atIndex: Int) {
		val newPt = DataPoint(withNewPosition.x, withNewPosition.y)
		this._drawHistory[this._selectIndex].pts[atIndex] = newPt
	}
	// endregion

	// region UNDO, REDO
	fun undo() {
		// Edit controls are removed first because they belong to the old selection; with an empty
		// history only the redraw happens.
		this.removeEditViews()
		if (this._drawHistory.isNotEmpty()) {
			this._undoDrawHistory.add(this._drawHistory.last())
			this._drawHistory.removeAt(this._drawHistory.lastIndex)
		}
		this.renderHistory()
	}

	// Mirrors undo: the newest undone record returns to the end of the history, and an empty redo
	// stack only redraws.
	fun redo() {
		this.removeEditViews()
		if (this._undoDrawHistory.isNotEmpty()) {
			this._drawHistory.add(this._undoDrawHistory.last())
			this._undoDrawHistory.removeAt(this._undoDrawHistory.lastIndex)
		}
		this.renderHistory()
	}
	// endregion

	private fun renderHistory(showSelect: Boolean = false) {
			// Redraws the whole diagram from scratch: the flag is written to the controller, the
			// cache is cleared, the background is drawn, and each record is replayed in order.
			DiagramEditorStackPropertyController.isInSelectorMode = showSelect
			this._canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
			this.invalidate()
		if (this._backgroundImage != null) {
			this._canvas.drawBitmap(
				this._backgroundImage!!,
				null,
				RectF(
					0f,
					0f,
					this.width.toFloat(),
					this.height.toFloat()
				),
				null
			)
			this.invalidate()
		} else {
			// The head-sheet resource is decoded again on every render.
			val imageToDraw = BitmapFactory.decodeResource(context.resources, this._currentHeadSheetImageID)
			this._canvas.drawBitmap(
				imageToDraw,
				null,
				RectF(
					0f,
					0f,
					this.width.toFloat(),
					this.height.toFloat()
				),
				null
			)
			this.invalidate()
		}
		// All selector views are removed here and recreated below only when showSelect is true.
		for (i in this.childCount-1 downTo 0) {
			val v = this.getChildAt(i)
			if (v is SelectionView) {
				this._selectViewOriginFrames.remove(v.id)
				this.removeView(v)
			}
		}
		// The tool, colour, fill colours and fill angle in force before rendering are saved so
		// they can be applied again after records change them. If a record is selected, its tool
		// replaces the saved tool.
		var lastToolTypeApplied = this._currentToolType
		val startingStrokeColor = this._currentColor
		val startingFillColor = this._currentFillColors
		val startingFillAngle = this._currentFillAngle
		// An empty history stops after the background, with selectors removed and the attributes
		// untouched.
		if (this._drawHistory.lastIndex == -1) {
			return
		}
		for (i in 0 until this._drawHistory.size) {
			val data = this._drawHistory[i]
			val data0 = DrawViewToolType.values()[data.dT]
			// Each record's tool sets the shared draw type, line type and stroke width before the
			// record is drawn; the draw type chosen here picks the branch below.
			this.applyDrawToolWithPointData(data)
			this._currentColor = data.tC
			if (this._selectIndex == i) {
				lastToolTypeApplied = data0
			}
			// pts[0] and pts[1] are read for every record before its type is known, so each record
			// needs at least two points.
			var recordPt0 = PointF(data.pts[0].x, data.pts[0].y)
			var recordPt1 = PointF(data.pts[1].x, data.pts[1].y)
			var curveControlPt = PointF(0f, 0f)
			when (this._currentDrawType) {
				DrawViewDrawType.STRAIGHT_LINE -> {
					// A third point makes a straight-line record draw as a quadratic curve.
					if (data.pts.size > 2) {
						curveControlPt = PointF(data.pts[2].x, data.pts[2].y)
						this.drawCurvedLineWith(recordPt0, recordPt1, curveControlPt)
					} else {
						this.drawStraightLineWith(recordPt0, recordPt1)
					}
					// For the selected line, the edit controls are rebuilt and the curve fields
					// refilled from the record. Without a stored control point,
					// findControlPointOfLine at 0.5 supplies one.
					if (this._selectIndex == i) {
						if (curveControlPt.x == 0f || curveControlPt.y == 0f) { // control point does not exist
							curveControlPt = this._drawMath.findControlPointOfLine(recordPt0, recordPt1, 0.5f)
						}
						this._curveControlPoint = curveControlPt
						this._curveControlAngle = this._drawMath.angleBetween(recordPt0, recordPt1).toFloat()
						this.addMiddlePointCurveEditor(withCurvePoint = this._curveControlPoint)
						this.addEndPointEditorWith(startPoint = recordPt0, endPoint = recordPt1)
						this._curveControlStart = recordPt0
						this._curveControlEnd = recordPt1
					}
					// Selectors are added for every record when showSelect is set, not only for
					// the selected one.
					if (showSelect) {
						this.addSelectorForIndex(i, recordPt0, recordPt1)
					}
				}
				// The remaining line types differ only in their draw method, and none of them gets
				// a curve handle.
				DrawViewDrawType.ARROW -> {
					this.drawArrowLineWith(recordPt0, recordPt1)
					if (this._selectIndex == i) {
						this.addEndPointEditorWith(startPoint = recordPt0, endPoint = recordPt1)
						this._curveControlStart = recordPt0
						this._curveControlEnd = recordPt1
					}
					if (showSelect) {
						this.addSelectorForIndex(i, recordPt0, recordPt1)
					}
				}
				DrawViewDrawType.POINT -> {
					this.drawPointWith(recordPt0, recordPt1)
					if (this._selectIndex == i) {
						this.addEndPointEditorWith(startPoint = recordPt0, endPoint = recordPt1)
						this._curveControlStart = recordPt0
						this._curveControlEnd = recordPt1
					}
					if (showSelect) {
						this.addSelectorForIndex(i, recordPt0, recordPt1)
					}
				}
				DrawViewDrawType.STAMP -> {
					this.drawStampWith(recordPt0, recordPt1)
					if (this._selectIndex == i) {
						this.addEndPointEditorWith(startPoint = recordPt0, endPoint = recordPt1)
						this._curveControlStart = recordPt0
						this._curveControlEnd = recordPt1
					}
					if (showSelect) {
						this.addSelectorForIndex(i, recordPt0, recordPt1)
					}
				}
				DrawViewDrawType.JAGGED -> {
					this.drawJaggedLineWith(recordPt0, recordPt1)
					if (this._selectIndex == i) {
						this.addEndPointEditorWith(startPoint = recordPt0, endPoint = recordPt1)
						this._curveControlStart = recordPt0
						this._curveControlEnd = recordPt1
					}
					if (showSelect) {
						this.addSelectorForIndex(i, recordPt0, recordPt1)
					}
				}
				DrawViewDrawType.CROSSES -> {
					this.drawCrossesLineWith(recordPt0, recordPt1)
					if (this._selectIndex == i) {
						this.addEndPointEditorWith(startPoint = recordPt0, endPoint = recordPt1)
						this._curveControlStart = recordPt0
						this._curveControlEnd = recordPt1
					}
					if (showSelect) {
						this.addSelectorForIndex(i, recordPt0, recordPt1)
					}
				}
				DrawViewDrawType.SHAPE -> {
					this._path.reset()
					this._paint.reset()
					this._paint.isAntiAlias = true
					this._paint.isDither = true
					this._paint.color = this._currentColor
					this._paint.strokeWidth = this._currentStrokeWidth
					// Each shape's outline is shifted up and left by its index mod 12 pixels;
					// record 14, for example, is drawn 2 pixels off its stored points.
					val shapeOffset = (i % 12).toFloat()
					// curveOrigRect grows to the bounding box of the shifted vertices, one pixel
					// wider and taller, and sizes the gradient below.
					var curveOrigRect = RectF(0f, 0f, 0f, 0f)
					for (j in 0 until data.pts.size) {
						val x = data.pts[j].x - shapeOffset
						val y = data.pts[j].y - shapeOffset
						if (j == 0) {
							curveOrigRect = RectF(x, y, x + 1, y + 1)
							this._path.moveTo(x, y)
						} else {
							curveOrigRect.union(x, y, x + 1, y + 1)
						}
						// The first vertex gets both a moveTo and a lineTo to itself. The path is
						// left open, and filling treats it as closed.
						this._path.lineTo(x, y)
					}
					// Selected shapes get vertex handles, which are placed at the stored points
					// without the offset.
					if (this._selectIndex == i) {
						this.addShapePointEditors(data.pts)
					}
					if (showSelect) {
						this.addSelectorForShapeAtIndex(i, data.pts)
					}
					// Only shape records use the fill type, which comes from the record's tool
					// through applyDrawToolWithPointData.
					when (this._currentFillType) {
						DrawViewFillType.FILL_SOLID -> {
							this._paint.style = Paint.Style.FILL
							this._canvas.drawPath(this._path, this._paint)
							this.invalidate()
						}
						DrawViewFillType.THIN_STRIPES -> {
							this._paint.style = Paint.Style.FILL
							// On each render the stripe tile is decoded and scaled to 50 density
							// pixels, tinted with the stroke colour through the colour filter, and
							// repeated in both directions.
							val stripePattern = BitmapFactory.decodeResource(this.resources, R.drawable.stripe_pattern)
							val metrics = DisplayMetrics()
							context.windowManager.defaultDisplay.getMetrics(metrics)
							this._paint.colorFilter = PorterDuffColorFilter(_currentColor, PorterDuff.Mode.SRC_ATOP)
							val densityDim = (50 * metrics.density).toInt()
							val patternBMP = Bitmap.createScaledBitmap(stripePattern, densityDim, densityDim, true)
							val bitmapShader = BitmapShader(patternBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
							this._canvas.save()
							this._paint.shader = bitmapShader
							// Translating back by the offset puts the outline on the stored points
							// and also moves the origin of the stripe tiling.
							this._canvas.translate(shapeOffset, shapeOffset)
							this._canvas.drawPath(this._path, this._paint)
							this._canvas.restore()
							this._paint.reset()
						}
						DrawViewFillType.GRADIENT -> {
							// The gradient runs along the fill angle through the box centre, half
							// the larger box side each way, and data.clr must hold at least two
							// colours. A 100 by 60 box centred at (50,30) with angle 0 gives ptA
							// (100,30) and ptB (0,30); the colours mirror beyond those ends.
							this._currentFillColors = data.clr
							this._currentFillAngle = data.angle
							val maxLineLength = max(curveOrigRect.width() / 2f, curveOrigRect.height() / 2f)
							val ptA = PointF(curveOrigRect.centerX() + (cos(0 - this._currentFillAngle) * maxLineLength).toFloat(), curveOrigRect.centerY() + (sin(0 - this._currentFillAngle) * maxLineLength).toFloat())
							val ptB = PointF(curveOrigRect.centerX() + (cos(0 - this._currentFillAngle) * (-maxLineLength)).toFloat(), curveOrigRect.centerY() + (sin(0 - this._currentFillAngle) * (-maxLineLength)).toFloat())
							this._paint.style = Paint.Style.FILL
							val linGrad = LinearGradient(ptA.x, ptA.y, ptB.x, ptB.y, this._currentFillColors[0], this._currentFillColors[1], Shader.TileMode.MIRROR)
							this._paint.shader = linGrad
							this._canvas.drawPath(this._path, this._paint)
							this._paint.reset()
							this._paint.color = this._currentColor
						}
					}
				}
				else -> {
				}
			}
			// Controls are rescaled after every record, so controls just added take the current
			// zoom.
			this.updateScaleForControlPoints(this._lastZoom)
			// restore the drawing attributes
			this.applyDrawToolWithPointData(PointData(arrayListOf<DataPoint>(), lastToolTypeApplied.ordinal, startingStrokeColor, startingFillColor, startingFillAngle))
		}
	}

	// When drawing is not allowed, touches are consumed and ignored. Only events whose action
	// index is 0 are handled, and the pointer that went down first is the only one tracked.
	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (!DiagramEditorStackPropertyController.allowDrawing) {
			return true
		}
		if (event.actionIndex == 0) {
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					_actionUpHandled = false
					_activePointerID = event.getPointerId(0)
					this.touchesBegan(event)
				}
				MotionEvent.ACTION_MOVE -> {
					if (event.getPointerId(event.actionIndex) == _activePointerID) {
						this.touchesMoved(event)
					}
				}
				MotionEvent.ACTION_UP -> {
					if (event.getPointerId(event.actionIndex) == _activePointerID) {
						if (!_actionUpHandled) {
							this.touchesEnd(event)
						}
					}
					_activePointerID = INVALID_POINTER_ID
				}
				// If the tracked pointer lifts while others stay down, the gesture ends now, and
				// the flag stops the later ACTION_UP from ending it again.
				MotionEvent.ACTION_POINTER_UP -> {
					if (event.getPointerId(event.actionIndex) == _activePointerID) {
						_actionUpHandled = true
						this.touchesEnd(event)
					}
				}
				// Cancel always resets tracking, whichever pointer was active.
				MotionEvent.ACTION_CANCEL -> {
					this.touchesCanceled()
					_activePointerID = INVALID_POINTER_ID
				}
			}
		}
		return true
	}

	// Hit-tests children in the order they were added and returns the first control under the
	// touch; a miss returns NONE. Selector and vertex-handle hits also set _selectIndex or
	// _selectedShapePointIndex as a side effect.
	private fun determineRecipientOfMotionEvent(event: MotionEvent): DrawViewModifiers {
		for (i in 0 until this.childCount) {
			val viewFrame = getChildAt(i)
			val hitRect = Rect()
			viewFrame.getHitRect(hitRect)
			if (hitRect.contains(event.x.toInt(), event.y.toInt())) {
				if (viewFrame === this._startPointEditControl) {
					return DrawViewModifiers.START
				}
				if (viewFrame === this._middlePointEditControl) {
					return DrawViewModifiers.CURVED_LINE
				}
				if (viewFrame === this._endPointEditControl) {
					return DrawViewModifiers.END
				}
				if (viewFrame === this._optionEditControl) {
					return DrawViewModifiers.MENU
				}
				if (viewFrame === this._moveEntireControl) {
					return DrawViewModifiers.MOVE_ENTIRE
				}
				if (viewFrame is SelectionView) {
					this._selectIndex = viewFrame.index
					return DrawViewModifiers.SELECT
				}
				if (viewFrame === this._shapeOptionEditControl) {
					return DrawViewModifiers.SHAPE_MENU
				}
				if (viewFrame is ShapeModifyView) {
					this._selectedShapePointIndex = viewFrame.indexOfPoint
					// The handle's centre, not the touch point, is kept for placing the shape
					// option control.
					this._centerOfShapeModifyView = PointF(hitRect.centerX().toFloat(), hitRect.centerY().toFloat())
					return DrawViewModifiers.SHAPE_POINT
				}
			}
		}
		return DrawViewModifiers.NONE
	}

	// The controller's touching flag stays set for the whole gesture; touchesEnd or
	// touchesCanceled clears it.
	private fun touchesBegan(event: MotionEvent) {
		DiagramEditorStackPropertyController.isDrawViewTouching = true
		this._startPoint = PointF(event.x, event.y)
		this._moveEntireLastPt = this._startPoint
		// Each drag starts from the committed control point.
		this._curveNewControlPoint = this._curveControlPoint
		this._currentModifier = this.determineRecipientOfMotionEvent(event)
		when (this._currentModifier) {
			DrawViewModifiers.CURVED_LINE,
			DrawViewModifiers.START,
			DrawViewModifiers.END,
			DrawViewModifiers.MOVE_ENTIRE,
			DrawViewModifiers.MENU,
			DrawViewModifiers.SHAPE_MENU -> {
				// The selected record's tool is applied so previews use its draw type, and no new
				// record is started.
				val p = this._drawHistory[this._selectIndex]
				this.applyDrawToolWithPointData(p)
				this._cancelDraw = true
				return
			}
			DrawViewModifiers.SELECT -> {
				this._cancelDraw = true
				return
			}
			DrawViewModifiers.SHAPE_POINT -> {
				this._cancelDraw = true
				// Touching a vertex handle moves the shape option control next to that vertex, on
				// a side chosen from the shape's average point.
				val pCenter = this.averagePointOfPolygonWithPoints(_drawHistory[_selectIndex].pts)
				this.addShapeOptionEditControl(this._centerOfShapeModifyView, pCenter)
				this.updateScaleForControlPoints(this._lastZoom)
				return
			}
			else -> {
				// In selector mode, a touch on empty space neither draws nor edits.
				if (DiagramEditorStackPropertyController.isInSelectorMode) {
					this._currentModifier = DrawViewModifiers.NONE
					this._cancelDraw = true
					return
				}
			}
		}
		this._cancelDraw = false
		// The new record becomes the selection before its first point is appended.
		this.initDrawHistoryRecord()
		this._selectIndex = this._drawHistory.lastIndex
		when (this._currentDrawType) {
			// Straight lines, crosses and jagged lines snap their start point; arrows, stamps and
			// points start exactly where touched.
			DrawViewDrawType.STRAIGHT_LINE,
			DrawViewDrawType.CROSSES,
			DrawViewDrawType.JAGGED -> {
				this.initTempLinePathDisplay(isSnapTouch = true)
			}
			DrawViewDrawType.ARROW,
			DrawViewDrawType.STAMP,
			DrawViewDrawType.POINT -> {
				this.initTempLinePathDisplay(isSnapTouch = false)
			}
			// A shape starts with all three trace points on the touch, which is also recorded as
			// its first vertex.
			DrawViewDrawType.SHAPE -> {
				this._point0 = this._startPoint
				this._point1 = this._startPoint
				this._point2 = this._startPoint
				this.appendPointToHistoryRecord(this._startPoint)
				this._lastShapePoint = this._point2
			}
			else -> {
			}
		}
	}

	// Edit gestures only update previews and curve fields, and records change when the touch ends.
	// Shape moves are the exception: they update the record on each event.
	private fun touchesMoved(event: MotionEvent) {
		if (this._cancelDraw) {
			when (this._currentModifier) {
				// CURVED_LINE moves only the control point; START and END move one end and keep
				// the other end and the control point.
				DrawViewModifiers.CURVED_LINE -> this.updateCurveToolDisplay(withNewPoint = event)
				DrawViewModifiers.START -> this.updateCurveToolDisplay(
					withStart = PointF(event.x, event.y),
					withEnd = this._curveControlEnd,
					andCurveControlPoint = this._curveNewControlPoint
				)
				DrawViewModifiers.END -> this.updateCurveToolDisplay(
					withStart = this._curveControlStart,
					withEnd = PointF(event.x, event.y),
					andCurveControlPoint = this._curveNewControlPoint
				)
				DrawViewModifiers.MOVE_ENTIRE -> {
					val newPt = PointF(event.x, event.y)
					val movedByX: Float = newPt.x - this._moveEntireLastPt.x
					val movedByY: Float = newPt.y - this._moveEntireLastPt.y
					// A shape moves only if every vertex would stay at least the control inset
					// from each edge. Otherwise it stays put, but the preview is still drawn.
					if (this._currentDrawType == DrawViewDrawType.SHAPE) {
						val shape = this._drawHistory[this._selectIndex]
						var constrained = true
						for (pt in shape.pts) {
							val modPT = PointF(pt.x + movedByX, pt.y + movedByY)
							if (! this.isPointInBounds(modPT, this._controlPointInsets)) {
								constrained = false
							}
						}
						if (constrained) {
							for (i in 0 until shape.pts.size) {
								val newShapePoint = DataPoint(shape.pts[i].x + movedByX, shape.pts[i].y + movedByY)
								this._drawHistory[this._selectIndex].pts[i] = newShapePoint
							}
						}
						this._tempDrawView.drawTempShapeWithPointArr(shape.pts)
					} else {
						val movedBy = PointF(movedByX, movedByY)
						val newStart = PointF(this._curveControlStart.x + movedBy.x, this._curveControlStart.y + movedBy.y)
						val newEnd = PointF(this._curveControlEnd.x + movedBy.x, this._curveControlEnd.y + movedBy.y)
						val newCurveControlPoint = PointF(this._curveNewControlPoint.x + movedBy.x, this._curveNewControlPoint.y + movedBy.y)
						// Lines need both ends inside the insets. Of the line types, only straight
						// lines and crosses also need the control point inside, because the
						// or-chain passes the others.
						val startOnCanvas = this.isPointInBounds(newStart, this._controlPointInsets)
						val endOnCanvas = this.isPointInBounds(newEnd, this._controlPointInsets)
						val controlPointOnCanvas = this.isPointInBounds(newCurveControlPoint, this._controlPointInsets)
							|| this._currentDrawType == DrawViewDrawType.ARROW
							|| this._currentDrawType == DrawViewDrawType.POINT
							|| this._currentDrawType == DrawViewDrawType.STAMP
							|| this._currentDrawType == DrawViewDrawType.JAGGED
						if (startOnCanvas && endOnCanvas && controlPointOnCanvas) {
							// The fields change in place by the delta, so the next event's move
							// builds on this one.
							this._curveControlStart.x += movedByX
							this._curveControlStart.y += movedByY
							this._curveControlEnd.x += movedByX
							this._curveControlEnd.y += movedByY
							this._curveNewControlPoint.x += movedByX
							this._curveNewControlPoint.y += movedByY
						}
						this.updateCurveToolDisplay(withStart = this._curveControlStart, withEnd = this._curveControlEnd,
							andCurveControlPoint = this._curveNewControlPoint)
					}
					// Updated even when the move was blocked, so a blocked move is lost rather
					// than applied later.
					this._moveEntireLastPt = newPt
				}
				// A vertex drag previews the two edges to the neighbouring vertices, which wrap
				// around at the ends of the list.
				DrawViewModifiers.SHAPE_POINT -> this.updateCurveToolDisplay(
					withStart = this.findPreviousPointOnShape(this._selectedShapePointIndex),
					withEnd = this.findNextPointOnShape(this._selectedShapePointIndex),
					andCurveControlPoint = PointF(event.x, event.y)
				)
				else -> {
				}
			}
			return
		}
		when (this._currentDrawType) {
			// FREEHAND has no live drawing here.
			DrawViewDrawType.FREEHAND -> {
			}
			DrawViewDrawType.SHAPE -> {
				// Each move shifts the trace window by one point, clipped to the view, before
				// drawing the next segment.
				this._point0 = this.clipPointToBounds(this._point1)
				this._point1 = this.clipPointToBounds(this._point2)
				this._point2 = this.clipPointToBounds(PointF(event.x, event.y))
				this.drawToCache(event)
			}
			else -> this.updateTempLinePathDisplay(PointF(event.x, event.y))
		}
	}

	// Previews are cleared and the strip view detached before either committing an edit or
	// finishing a new record.
	private fun touchesEnd(event: MotionEvent) {
		DiagramEditorStackPropertyController.isDrawViewTouching = false
		this._tempDrawView.clearView()
		if (this.indexOfChild(this._tempToolPathDisplay) != -1) {
			this.removeView(this._tempToolPathDisplay)
		}
		if (this._cancelDraw) {
			when (this._currentModifier) {
				DrawViewModifiers.START,
				DrawViewModifiers.END -> {
					// The curve state is copied before renderHistory because rendering the
					// selected line rewrites those fields from the record. Restoring them
					// afterwards makes the dragged control point the committed one for the next
					// drag.
					val rCP = PointF(this._curveNewControlPoint.x, this._curveNewControlPoint.y)
					val rS = PointF(this._curveControlStart.x, this._curveControlStart.y)
					val rE = PointF(this._curveControlEnd.x, this._curveControlEnd.y)
					val cAngle = this._curveControlAngle
					// The record becomes [start, end, control] even for line types that ignore the
					// control point.
					this.updateRecordPoints(withStartPt = this._curveControlStart, endPT = this._curveControlEnd, controlPT = this._curveNewControlPoint)
					this.renderHistory()
					this._curveControlPoint = rCP
					this._curveControlStart = rS
					this._curveControlEnd = rE
					this._curveControlAngle = cAngle
				}
				DrawViewModifiers.CURVED_LINE -> {
					val rCP2 = PointF(this._curveNewControlPoint.x, this._curveNewControlPoint.y)
					val rS2 = PointF(this._curveControlStart.x, this._curveControlStart.y)
					val rE2 = PointF(this._curveControlEnd.x, this._curveControlEnd.y)
					val cAngle2 = this._curveControlAngle
					this.applyRecordControlPoint(withControlPT = this._curveNewControlPoint)
					this.renderHistory()
					this._curveControlPoint = rCP2
					this._curveControlStart = rS2
					this._curveControlEnd = rE2
					this._curveControlAngle = cAngle2
				}
				DrawViewModifiers.MOVE_ENTIRE -> {
					if (this._currentDrawType == DrawViewDrawType.SHAPE) {
						val shape = this._drawHistory[this._selectIndex]
						// The drag already changed the shape's record, so here only the vertex
						// frames are refreshed and the diagram redrawn.
						this.updateShapeModifierOrigFrameDictWithPtArr(shape.pts, this._selectIndex)
						this.renderHistory()
					} else {
						val rCP3 = PointF(this._curveNewControlPoint.x, this._curveNewControlPoint.y)
						val rS3 = PointF(this._curveControlStart.x, this._curveControlStart.y)
						val rE3 = PointF(this._curveControlEnd.x, this._curveControlEnd.y)
						val cAngle3 = this._curveControlAngle
						this.updateRecordPoints(withStartPt = this._curveControlStart, endPT = this._curveControlEnd, controlPT = this._curveNewControlPoint)
						this.renderHistory()
						this._curveControlPoint = rCP3
						this._curveControlStart = rS3
						this._curveControlEnd = rE3
						this._curveControlAngle = cAngle3
					}
				}
				DrawViewModifiers.SELECT -> {
					DiagramEditorStackPropertyController.isInSelectorMode = true
					// The controller takes the selected line's tool, as the tool panel shows it.
					DiagramEditorStackPropertyController.setSelectedTool(context, DrawViewToolType.values()[this._drawHistory[this._selectIndex].dT])
					this._listener?.didTouchSelectionOnDrawView()
					this.renderHistory()
					val selectedLine = this._drawHistory[this._selectIndex]
					this.applyDrawToolWithPointData(selectedLine)
				}
				DrawViewModifiers.MENU -> {
					// The diagram is redrawn first, so the option control is placed for the
					// current record before the host receives it.
					this.renderHistory()
					this._listener?.goEditLine(this._optionEditControl, this._selectIndex)
				}
				DrawViewModifiers.SHAPE_MENU -> {
					this.renderHistory()
					this._listener?.goEditShape(this._shapeOptionEditControl, this._selectIndex)
				}
				DrawViewModifiers.SHAPE_POINT -> {
					// The vertex is committed at the release point clipped to the view.
					val replacementPoint = this.clipPointToBounds(PointF(event.x, event.y))
					this.updateShapePointWith(withNewPosition = replacementPoint, atIndex = this._selectedShapePointIndex)
					this.renderHistory()
				}
				else -> {
				}
			}
			return
		}
		// Creation: each line type resolves the release point through clipping, angle rules and
		// snapping, stores it as the record's second point, draws the final stroke into the cache
		// and shows the edit controls.
		when (this._currentDrawType) {
			DrawViewDrawType.STRAIGHT_LINE -> {
				val endPoint = this.resolvePoint(PointF(event.x, event.y))
				this.appendPointToHistoryRecord(endPoint)
				this.drawStraightLineWith(this._startPoint, endPoint)
				this._curveControlPoint = this._drawMath.findControlPointOfLine(this._startPoint, endPoint, 0.5f)
				this._curveControlStart = this._startPoint
				this._curveControlEnd = endPoint
				this._curveControlAngle = this._drawMath.angleBetween(endPoint, this._curveControlStart).toFloat()
				this.addMiddlePointCurveEditor(withCurvePoint = this._curveControlPoint)
				this.addEndPointEditorWith(startPoint = this._startPoint, endPoint = endPoint)
			}
			DrawViewDrawType.ARROW -> {
				val endPoint2 = this.resolvePoint(PointF(event.x, event.y))
				this.appendPointToHistoryRecord(endPoint2)
				this.drawArrowLineWith(this._startPoint, endPoint2)
				this._curveControlStart = this._startPoint
				this._curveControlEnd = endPoint2
				this._curveControlAngle = this._drawMath.angleBetween(this._curveControlStart, this._curveControlEnd).toFloat()
				this.addEndPointEditorWith(startPoint = this._startPoint, endPoint = endPoint2)
			}
			DrawViewDrawType.POINT -> {
				val endPoint3 = this.resolvePoint(PointF(event.x, event.y))
				this.appendPointToHistoryRecord(endPoint3)
				this.drawPointWith(this._startPoint, endPoint3)
				this._curveControlStart = this._startPoint
				this._curveControlEnd = endPoint3
				this._curveControlAngle = this._drawMath.angleBetween(this._curveControlEnd, this._curveControlStart).toFloat()
				this.addEndPointEditorWith(startPoint = this._startPoint, endPoint = endPoint3)
			}
			// Stamps get no edit controls after creation.
			DrawViewDrawType.STAMP -> {
				val endPoint4 = this.resolvePoint(PointF(event.x, event.y))
				this.appendPointToHistoryRecord(endPoint4)
				this.drawStampWith(this._startPoint, endPoint4)
			}
			DrawViewDrawType.JAGGED -> {
				val endPoint5 = this.resolvePoint(PointF(event.x, event.y))
				this.appendPointToHistoryRecord(endPoint5)
				this.drawJaggedLineWith(this._startPoint, endPoint5)
				this._curveControlStart = this._startPoint
				this._curveControlEnd = endPoint5
				this._curveControlAngle = this._drawMath.angleBetween(this._curveControlStart, this._curveControlEnd).toFloat()
				this.addEndPointEditorWith(startPoint = this._startPoint, endPoint = endPoint5)
			}
			DrawViewDrawType.CROSSES -> {
				val endPoint6 = this.resolvePoint(PointF(event.x, event.y))
				this.appendPointToHistoryRecord(endPoint6)
				this.drawCrossesLineWith(this._startPoint, endPoint6)
				this._curveControlStart = this._startPoint
				this._curveControlEnd = endPoint6
				this._curveControlAngle = this._drawMath.angleBetween(this._curveControlStart, this._curveControlEnd).toFloat()
				this.addEndPointEditorWith(startPoint = this._startPoint, endPoint = endPoint6)
			}
			DrawViewDrawType.SHAPE -> {
				val shape = this._drawHistory[this._selectIndex]
				// A shape needs at least three points. Too few removes the record through undo, drops
				// it from the redo stack too, and tells the user.
				if (shape.pts.size < 3) {
					this.undo()
					this._undoDrawHistory.removeAt(this._undoDrawHistory.lastIndex)
					val title = context.getString(R.string.shape_creation_failed)
					val message = context.getString(R.string.not_enough_points)
					this._listener?.showCancelAlertWithTitle(title, message)
					return
				}
				// The new shape is still selected, so renderHistory adds its vertex handles.
				this.updateShapeModifierOrigFrameDictWithPtArr(shape.pts, this._selectIndex)
				this.renderHistory()
			}
			else -> {
			}
		}
	}

	private fun touchesCanceled() {
		// Cancel drops the last history record when the cancelled gesture started one (a drag of an
		// edit control starts none), and selects whatever record is now last.
		if (!this._cancelDraw) {
			this._drawHistory.removeAt(this._drawHistory.lastIndex)
			this._selectIndex = this._drawHistory.lastIndex
		}
		this._tempDrawView.clearView()
		this.removeView(this._tempToolPathDisplay)
		DiagramEditorStackPropertyController.isDrawViewTouching = false
	}

	// Clamps the stored start and end in place, then redraws with the touch as the new control
	// point.
	private fun updateCurveToolDisplay(withNewPoint: MotionEvent) {
		val newCurveControlPoint = PointF(withNewPoint.x, withNewPoint.y)
		this._curveControlStart = this.clipPointToBounds(this._curveControlStart)
		this._curveControlEnd = this.clipPointToBounds(this._curveControlEnd)
		val newCurveControlPointClipped = this.clipPointToBounds(newCurveControlPoint)
		this.updateCurveToolDisplay(
			withStart = this._curveControlStart,
			withEnd = this._curveControlEnd,
			andCurveControlPoint = newCurveControlPointClipped
		)
	}

	// Central preview step for edit drags. The three points are clipped and, unless the whole item
	// is moving, snapped; they are stored as the current curve state, and the three controls are
	// re-centred and rotated before the type-specific preview is drawn.
	private fun updateCurveToolDisplay(
		withStart: PointF,
		withEnd: PointF,
		andCurveControlPoint: PointF) {

		var startPt = this.clipPointToBounds(withStart)
		var endPt = this.clipPointToBounds(withEnd)
		var controlPt = this.clipPointToBounds(andCurveControlPoint)

		if (DiagramEditorStackPropertyController.snapToPoint && this._currentModifier != DrawViewModifiers.MOVE_ENTIRE) {
			startPt = this.snapToPoints(startPt)
			endPt = this.snapToPoints(endPt)
			controlPt = this.snapToPoints(controlPt)
		}

		this._endPointEditControl.rotation = 0f
		this._startPointEditControl.rotation = 0f
		this._middlePointEditControl.rotation = 0f
		// Control size is read from the middle control's current layout, which may already be
		// zoom-scaled.
		val cpWidth = this._middlePointEditControl.layoutParams.width
		val cpHeight = this._middlePointEditControl.layoutParams.height
		this._curveNewControlPoint = controlPt
		this._curveControlStart = startPt
		this._curveControlEnd = endPt
		this._curveControlAngle = this._drawMath.angleBetween(startPt, endPt).toFloat()
		// canvasControlPoint0 is the control point moved one pixel perpendicular to the line.
		val canvasControlPoint0Y = this._curveNewControlPoint.y + sin(-this._curveControlAngle - Math.PI / 2).toFloat()
		val canvasControlPoint0X = this._curveNewControlPoint.x + cos(-this._curveControlAngle - Math.PI / 2).toFloat()
		val canvasControlPoint0 = PointF(canvasControlPoint0X, canvasControlPoint0Y)
		this._middlePointEditControl.x = this._curveNewControlPoint.x - (cpWidth * 0.5f)
		this._middlePointEditControl.y = this._curveNewControlPoint.y - (cpHeight * 0.5f)
		this._middlePointEditControl.layoutParams = FrameLayout.LayoutParams(cpWidth, cpHeight)
		this._startPointEditControl.x = this._curveControlStart.x - (cpWidth * 0.5f)
		this._startPointEditControl.y = this._curveControlStart.y - (cpHeight * 0.5f)
		this._startPointEditControl.layoutParams = FrameLayout.LayoutParams(cpWidth, cpHeight)
		this._endPointEditControl.x = this._curveControlEnd.x - (cpWidth * 0.5f)
		this._endPointEditControl.y = this._curveControlEnd.y - (cpHeight * 0.5f)
		this._endPointEditControl.layoutParams = FrameLayout.LayoutParams(cpWidth, cpHeight)
		this.updateScaleForControlPoints(this._lastZoom)
		this._middlePointEditControl.rotation = this._curveControlAngle * -1
		this._endPointEditControl.rotation = this._curveControlAngle * -1
		this._startPointEditControl.rotation = this._curveControlAngle * -1
		when (this._currentDrawType) {
			DrawViewDrawType.STRAIGHT_LINE -> {
				this._tempDrawView.drawTempLine(startPt, endPt, canvasControlPoint0)
			}
			DrawViewDrawType.ARROW,
			DrawViewDrawType.JAGGED,
			DrawViewDrawType.CROSSES -> {
				this._tempDrawView.drawTempLine(startPt, endPt)
			}
			DrawViewDrawType.POINT -> {
				this._tempDrawView.drawTempPointWithPoints(startPt, endPt)
			}
			DrawViewDrawType.STAMP -> {
				this._tempDrawView.drawTempStampWithPoints(startPt, endPt, andStampFileID = this._currentStampFileId)
			}
			// For shapes, the preview is the two edges meeting at the dragged vertex.
			DrawViewDrawType.SHAPE -> {
				this._tempDrawView.drawTempStraightLinesFrom(startPt, toMiddle = controlPt, toEnd = endPt)
			}
			else -> {
			}
		}
	}

	// A line gets three selectors sharing its record index: a full-size one at
	// findControlPointOfLine 0.5 and two at three-quarter size on the end points. At scaledDensity
	// 2 the full size is 70 pixels and the small ones 52.5, offset by 0.74 of half the full size,
	// which is 25.9.
	private fun addSelectorForIndex(index: Int, pt0: PointF, pt1: PointF) {
		val metrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(metrics)
		val densityDim = (35 * metrics.scaledDensity).toInt()
		val halfSelector = densityDim * 0.5
		val controlPT = this._drawMath.findControlPointOfLine(pt0, pt1, 0.5f)
		val selectView0 = SelectionView(this.context, null, 0)
		val selectView1 = SelectionView(this.context, null, 0)
		val selectView2 = SelectionView(this.context, null, 0)
		selectView0.setImageResource(R.drawable.selector)
		selectView1.setImageResource(R.drawable.selector)
		selectView2.setImageResource(R.drawable.selector)
		selectView0.index = index
		selectView1.index = index
		selectView2.index = index
		val selectView0Frame = RectF(
			controlPT.x - halfSelector.toFloat(), controlPT.y - halfSelector.toFloat(),
			controlPT.x - halfSelector.toFloat() + densityDim, controlPT.y - halfSelector.toFloat() + densityDim)
		val selectView1Frame = RectF(
			pt1.x - (0.74f * halfSelector).toFloat(), pt1.y - (0.74f * halfSelector).toFloat(),
			pt1.x - (0.74f * halfSelector).toFloat() + densityDim * 0.75f, pt1.y - (0.74f * halfSelector).toFloat() + densityDim * 0.75f)
		val selectView2Frame = RectF(
			pt0.x - (halfSelector * 0.74).toFloat(), pt0.y - (halfSelector * 0.74).toFloat(),
			pt0.x - (halfSelector * 0.74).toFloat() + densityDim * 0.75f, pt0.y - (halfSelector * 0.74).toFloat() + densityDim * 0.75f)
		selectView0.x = selectView0Frame.left
		selectView0.y = selectView0Frame.top
		selectView0.layoutParams = FrameLayout.LayoutParams(selectView0Frame.right.toInt(), selectView0Frame.bottom.toInt())
		selectView1.x = selectView1Frame.left
		selectView1.y = selectView1Frame.top
		selectView1.layoutParams = FrameLayout.LayoutParams(selectView1Frame.right.toInt(), selectView1Frame.bottom.toInt())
		selectView2.x = selectView2Frame.left
		selectView2.y = selectView2Frame.top
		selectView2.layoutParams = FrameLayout.LayoutParams(selectView2Frame.right.toInt(), selectView2Frame.bottom.toInt())
		// Ids are index * 3 plus 0, 1 and 2, so record 4 uses 12, 13 and 14; the frames are stored
		// under the same ids for zoom scaling.
		val selectorId = index * 3
		selectView0.id = (selectorId + 0)
		selectView1.id = (selectorId + 1)
		selectView2.id = (selectorId + 2)
		this.addView(selectView0)
		this.addView(selectView1)
		this.addView(selectView2)
		this._selectViewOriginFrames[selectView0.id] = selectView0Frame
		this._selectViewOriginFrames[selectView1.id] = selectView1Frame
		this._selectViewOriginFrames[selectView2.id] = selectView2Frame
	}

	// A shape gets one 50-unit selector at the average of its vertices. Its id is the first of the
	// three a line at that index would get, and its stored frame is keyed by that id.
	private fun addSelectorForShapeAtIndex(index: Int, withPoints: ArrayList<DataPoint>) {
		val metrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(metrics)
		val densityDim = (50 * metrics.scaledDensity).toInt()
		val selectView = SelectionView(this.context, null, 0)
		selectView.setImageResource(R.drawable.selector)
		// Refreshes the vertex frames for this shape as a side effect.
		this.updateShapeModifierOrigFrameDictWithPtArr(withPoints, index)
		val pCenter = this.averagePointFromArray(withPoints)
		val halfSelector = (densityDim/2).toFloat()
		val selectViewFrame = RectF(
			pCenter.x-halfSelector, pCenter.y-halfSelector,
			pCenter.x+halfSelector, pCenter.y+halfSelector)
		selectView.x = selectViewFrame.left
		selectView.y = selectViewFrame.top
		selectView.layoutParams = FrameLayout.LayoutParams(densityDim, densityDim)
		selectView.index = index
		selectView.tag = 0
		selectView.id = index * 3
		this.addView(selectView)
		this._selectViewOriginFrames[selectView.id] = selectViewFrame
	}

	// Plain mean of the vertices; an empty list divides by zero and gives NaN coordinates.
	private fun averagePointFromArray(withPoints: ArrayList<DataPoint>): PointF {
		var result = PointF(0f,0f)
		for (dP in withPoints) {
			result.x += dP.x
			result.y += dP.y
		}
		result.x = result.x / withPoints.size
		result.y = result.y / withPoints.size
		return result
	}

	// Removed and re-added so each call leaves a single copy attached; the unzoomed frame is
	// recorded before rescaling.
	private fun addMiddlePointCurveEditor(withCurvePoint: PointF) {
		if (this.indexOfChild(this._middlePointEditControl) != -1) {
			this.removeView(this._middlePointEditControl)
		}
		val x = withCurvePoint.x - (this._controlPointWidthHeight * 0.5f)
		val y = withCurvePoint.y - (this._controlPointWidthHeight * 0.5f)
		this._middlePointEditControl.x = x
		this._middlePointEditControl.y = y
		this._middlePointEditControl.layoutParams.width = this._controlPointWidthHeight.toInt()
		this._middlePointEditControl.layoutParams.height = this._controlPointWidthHeight.toInt()
		this._middlePointEditControl.rotation = this._curveControlAngle * (-1)
		this._middlePointOriginalFrame = RectF(
			x, y,
			x + this._controlPointWidthHeight,
			y + this._controlPointWidthHeight)
		this.addView(this._middlePointEditControl)
		this.updateScaleForControlPoints(this._lastZoom)
	}

	// Places start and end handles centred on the points, then the option and move controls, and
	// finally applies the zoom to all of them.
	private fun addEndPointEditorWith(startPoint: PointF, endPoint: PointF) {
		if (this.indexOfChild(this._startPointEditControl) != -1) {
			this.removeView(this._startPointEditControl)
		}
		if (this.indexOfChild(this._endPointEditControl) != -1) {
			this.removeView(this._endPointEditControl)
		}
		// start
		var x = startPoint.x - (this._controlPointWidthHeight * 0.5f)
		var y = startPoint.y - (this._controlPointWidthHeight * 0.5f)
		this._startPointEditControl.x = x
		this._startPointEditControl.y = y
		this._startPointEditControl.layoutParams.width = this._controlPointWidthHeight.toInt()
		this._startPointEditControl.layoutParams.height = this._controlPointWidthHeight.toInt()
		this._startPointEditControl.rotation = this._curveControlAngle * (-1)
		this._startPointOriginalFrame = RectF(x, y, x + this._controlPointWidthHeight, y + this._controlPointWidthHeight)
		// end
		x = endPoint.x - (this._controlPointWidthHeight * 0.5f)
		y = endPoint.y - (this._controlPointWidthHeight * 0.5f)
		this._endPointEditControl.x = x
		this._endPointEditControl.y = y
		this._endPointEditControl.layoutParams.width = this._controlPointWidthHeight.toInt()
		this._endPointEditControl.layoutParams.height = this._controlPointWidthHeight.toInt()
		this._endPointEditControl.rotation = this._curveControlAngle * (-1)
		this._endPointOriginalFrame = RectF(x, y, x + this._controlPointWidthHeight, y + this._controlPointWidthHeight)
		this.addView(this._startPointEditControl)
		this.addView(this._endPointEditControl)
		this.addLineOptionEditorWith(startPoint, endPoint)
		this.addMoveEntireEditorWith(startPoint, endPoint)
		this.updateScaleForControlPoints(this._lastZoom)
	}

	// The option control sits one control size from the start point, perpendicular to the line. If
	// its top-left corner would break the inset margin, adding pi moves it to the other side.
	private fun addLineOptionEditorWith(startPoint: PointF, endPoint: PointF) {
		if (this.indexOfChild(this._optionEditControl) != -1) {
			this.removeView(this._optionEditControl)
		}
		val rad = this._controlPointWidthHeight.toDouble()
		var angleOfDisplay = this._drawMath.angleBetween(startPoint, endPoint)
		var optionControlOrigin = PointF(
			startPoint.x + (rad * cos(0 - angleOfDisplay - Math.PI / 2)).toFloat() - (this._controlPointWidthHeight * 0.5f),
			startPoint.y + (rad *sin(0 - angleOfDisplay - Math.PI / 2)).toFloat() - (this._controlPointWidthHeight * 0.5f)
		)
		if (!this.isPointInBounds(optionControlOrigin, this._controlPointInsets))
			angleOfDisplay += Math.PI

		optionControlOrigin = PointF(
			startPoint.x + (rad * cos(0 - angleOfDisplay - Math.PI / 2)).toFloat() - (this._controlPointWidthHeight * 0.5f),
			startPoint.y + (rad *sin(0 - angleOfDisplay - Math.PI / 2)).toFloat() - (this._controlPointWidthHeight * 0.5f)
		)
		this._optionEditControl.x = optionControlOrigin.x
		this._optionEditControl.y = optionControlOrigin.y
		this._optionEditControl.layoutParams.width = this._controlPointWidthHeight.toInt()
		this._optionEditControl.layoutParams.height = this._controlPointWidthHeight.toInt()
		this._optionEditOriginalFrame = RectF(optionControlOrigin.x, optionControlOrigin.y, optionControlOrigin.x + this._controlPointWidthHeight, optionControlOrigin.y + this._controlPointWidthHeight)
		this.addView(this._optionEditControl)
	}

	// Same placement as the option control but beside the end point, using a negative radius and a
	// flipped sine, with the same pi flip when out of bounds.
	private fun addMoveEntireEditorWith(startPoint: PointF, endPoint: PointF) {
		if (this.indexOfChild(this._moveEntireControl) != -1) {
			this.removeView(this._moveEntireControl)
		}
		val rad = -this._controlPointWidthHeight.toDouble()
		var angleOfDisplay = this._drawMath.angleBetween(startPoint, endPoint) + Math.PI / 2
		var optionControlOrigin = PointF(
			endPoint.x + (rad * cos(angleOfDisplay)).toFloat() - (this._controlPointWidthHeight * 0.5f),
			endPoint.y + (rad * -sin(angleOfDisplay)).toFloat() - (this._controlPointWidthHeight * 0.5f)
		)
		if (!this.isPointInBounds(optionControlOrigin, this._controlPointInsets))
			angleOfDisplay += Math.PI

		optionControlOrigin = PointF(
			endPoint.x + (rad * cos(angleOfDisplay)).toFloat() - (this._controlPointWidthHeight * 0.5f),
			endPoint.y + (rad * -sin(angleOfDisplay)).toFloat() - (this._controlPointWidthHeight * 0.5f)
		)
		this._moveEntireControl.x = optionControlOrigin.x
		this._moveEntireControl.y = optionControlOrigin.y
		this._moveEntireControl.layoutParams.width = this._controlPointWidthHeight.toInt()
		this._moveEntireControl.layoutParams.height = this._controlPointWidthHeight.toInt()
		this._moveEntireOriginalFrame = RectF(optionControlOrigin.x, optionControlOrigin.y, optionControlOrigin.x + this._controlPointWidthHeight, optionControlOrigin.y + this._controlPointWidthHeight)
		this.addView(this._moveEntireControl)
	}

	// The control goes 50 scaled pixels from the touched vertex, perpendicular to the line from
	// that vertex to the shape centre. It flips to the other side when it would come within that
	// same distance of an edge.
	private fun addShapeOptionEditControl(forPoint: PointF, andCenter: PointF) {
		if (this.indexOfChild(this._shapeOptionEditControl) != -1) {
			this.removeView(this._shapeOptionEditControl)
		}
		val metrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(metrics)
		val constant = 50 * metrics.scaledDensity

		var angleOfDisplay = _drawMath.angleBetween(forPoint, andCenter)
		var xEnd: Double = forPoint.x + cos(0 - angleOfDisplay - Math.PI / 2) * constant
		var yEnd: Double = forPoint.y + sin(0 - angleOfDisplay - Math.PI / 2) * constant

		if (!this.isPointInBounds(PointF(xEnd.toFloat(), yEnd.toFloat()), constant.toInt())) {
			angleOfDisplay += -Math.PI
		}
		xEnd = forPoint.x + cos(0 - angleOfDisplay - Math.PI / 2) * constant
		yEnd = forPoint.y + sin(0 - angleOfDisplay - Math.PI / 2) * constant
		this._shapeOptionEditControlPTOffsetFrom = forPoint
		this._shapeOptionEditControl.x = (xEnd - (this._controlPointWidthHeight * 0.5f)).toFloat()
		this._shapeOptionEditControl.y = (yEnd - (this._controlPointWidthHeight * 0.5f)).toFloat()
		this._shapeOptionEditControl.layoutParams.width = this._controlPointWidthHeight.toInt()
		this._shapeOptionEditControl.layoutParams.height = this._controlPointWidthHeight.toInt()
		this._shapePointEditControlOriginalFrame = RectF(
				xEnd.toFloat() - (this._controlPointWidthHeight * 0.5f),
				yEnd.toFloat() - (this._controlPointWidthHeight * 0.5f),
				xEnd.toFloat() - (this._controlPointWidthHeight * 0.5f) + this._controlPointWidthHeight,
				yEnd.toFloat() - (this._controlPointWidthHeight * 0.5f) + this._controlPointWidthHeight)
		this.addView(this._shapeOptionEditControl)
	}

	// Rebuilds all edit controls for a shape: one handle per vertex, the move control at the
	// vertex average, and the option control beside the chosen vertex.
	private fun addShapePointEditors(withPoints: ArrayList<DataPoint>) {
		this.removeEditViews()
		var lastBtnFrame = RectF(0f,0f,0f,0f)
		for (i in 0 until withPoints.size) {
			val modBtn = ShapeModifyView(this.context)
			modBtn.setImageResource(R.drawable.resize)
			modBtn.indexOfShape = this._selectIndex
			modBtn.indexOfPoint = i
			val btnFrame = PointF(
					withPoints[i].x - (this._controlPointWidthHeight * 0.5f),
					withPoints[i].y - (this._controlPointWidthHeight * 0.5f))
			modBtn.x = btnFrame.x
			modBtn.y = btnFrame.y
			modBtn.layoutParams = FrameLayout.LayoutParams(this._controlPointWidthHeight.toInt(), this._controlPointWidthHeight.toInt())
			this.addView(modBtn)
			// The option control follows vertex 0 unless a later selected vertex overrides it;
			// with _selectedShapePointIndex at -1 it stays at vertex 0.
			if (i == 0 || i == this._selectedShapePointIndex) {
				lastBtnFrame = RectF(
					btnFrame.x,
					btnFrame.y,
					btnFrame.x + this._controlPointWidthHeight,
					btnFrame.y + this._controlPointWidthHeight)
			}
		}
		this.updateShapeModifierOrigFrameDictWithPtArr(withPoints, this._selectIndex)
		val pCenter = this.averagePointOfPolygonWithPoints(withPoints)
		val lastCP = PointF(
				pCenter.x - (this._controlPointWidthHeight * 0.5f),
				pCenter.y - (this._controlPointWidthHeight * 0.5f)
		)
		this._moveEntireControl.x = lastCP.x
		this._moveEntireControl.y = lastCP.y
		this._moveEntireControl.layoutParams = FrameLayout.LayoutParams(this._controlPointWidthHeight.toInt(), this._controlPointWidthHeight.toInt())
		this._moveEntireOriginalFrame = RectF(
			lastCP.x, lastCP.y,
			lastCP.x + this._controlPointWidthHeight,
			lastCP.y + this._controlPointWidthHeight
		)
		this.addView(this._moveEntireControl)
		this.addShapeOptionEditControl(PointF(lastBtnFrame.centerX(), lastBtnFrame.centerY()), pCenter)
	}

	// Starts the straight-drag preview at the start point, snapped if asked, and records that
	// point as the record's first point, so the stored start matches the preview.
	private fun initTempLinePathDisplay(isSnapTouch: Boolean) {
		this.removeEditViews()
		if (this.indexOfChild(this._tempToolPathDisplay) != -1) {
			this.removeView(this._tempToolPathDisplay)
		}
		this._tempToolPathDisplay.setBackgroundColor(this._currentColor)
		val ptToUse = if (isSnapTouch) this.snapToPoints(this._startPoint) else this._startPoint
		this.appendPointToHistoryRecord(ptToUse)
		this._tempToolPathDisplay.x = ptToUse.x
		this._tempToolPathDisplay.y = ptToUse.y - (this._currentStrokeWidth / 2)
		// The pivot sits on the left edge, so rotation swings the strip about the start point.
		this._tempToolPathDisplay.pivotX = 0f
		this._tempToolPathDisplay.pivotY = this._currentStrokeWidth * 0.5f
		this._tempToolPathDisplay.layoutParams = FrameLayout.LayoutParams(0, this._currentStrokeWidth.toInt() * 2)
		this.addView(this._tempToolPathDisplay)
		this._startPoint = ptToUse
	}

	// The strip's width becomes the distance to the resolved point, so the preview shows the same
	// angle locks and snaps the release will apply.
	private fun updateTempLinePathDisplay(endPoint: PointF) {
		val ptToUse = this.resolvePoint(endPoint)
		val straightLineLength = this._drawMath.distanceBetween(this._startPoint, ptToUse)
		val lParams = this._tempToolPathDisplay.layoutParams
		lParams.width = straightLineLength.toInt()
		lParams.height = this._currentStrokeWidth.toInt()
		this._tempToolPathDisplay.layoutParams = lParams
		// The rotation formula matches drawStampWith and turns the radian angle from angleBetween
		// into view degrees.
		val segmentAngle = Math.toDegrees(0 - this._drawMath.angleBetween(this._startPoint, ptToUse)) + 90
		this._tempToolPathDisplay.rotation = segmentAngle.toFloat()
		when (this._currentDrawType) {
			DrawViewDrawType.POINT -> this._tempDrawView.drawTempPointWithPoints(this._startPoint, ptToUse)
			DrawViewDrawType.STAMP -> this._tempDrawView.drawTempStampWithPoints(this._startPoint, ptToUse, _currentStampFileId)
			else -> {
			}
		}
	}
	// endregion

	// region DRAW TOOL RETURNS
	private fun drawCurvedLineWith(startPoint: PointF, endPoint: PointF, andControl: PointF) {
		// Each draw method resets the shared path and paint and rebuilds them from the current
		// tool fields, so a record's tool must already be applied.
		this._path.reset()
		this._paint.reset()
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		this._paint.strokeWidth = this._currentStrokeWidth
		this._paint.strokeCap = Paint.Cap.ROUND
		this._paint.style = Paint.Style.STROKE
		this.applyLineType()
		this._path.moveTo(startPoint.x, startPoint.y)
		this._path.quadTo(andControl.x, andControl.y, endPoint.x, endPoint.y)
		this._canvas.drawPath(this._path, this._paint)
		this.invalidate()
	}

	private fun drawStraightLineWith(startPoint: PointF, endPoint: PointF) {
		this._path.reset()
		this._paint.reset()
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		this._paint.strokeWidth = this._currentStrokeWidth
		// Butt caps end the line exactly at its points, unlike the round caps on curves.
		this._paint.strokeCap = Paint.Cap.BUTT
		this._paint.style = Paint.Style.STROKE
		this.applyLineType()
		this._path.moveTo(startPoint.x, startPoint.y)
		this._path.lineTo(endPoint.x, endPoint.y)
		this._canvas.drawPath(this._path, this._paint)
		this.invalidate()
	}

	private fun drawArrowLineWith(startPoint: PointF, endPoint: PointF) {
		this._path.reset()
		this._paint.reset()
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		this._paint.strokeWidth = this._currentStrokeWidth
		this._paint.style = Paint.Style.STROKE
		this._paint.strokeCap = Paint.Cap.BUTT
		this.applyLineType()
		val straightLineLength = this._drawMath.distanceBetween(startPoint, endPoint)
		val metrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(metrics)
		val scaledDensity = metrics.density
		// Stroke width grows with the square root of the length, clamped to 1 to 5 density pixels.
		// A 400-pixel arrow gives sqrt 400 * 0.25 = 5, which at density 2 lies inside 2 to 10 and
		// stays 5.
		var strokeWidth = (sqrt(straightLineLength) * 0.25).toFloat()
		if (strokeWidth < 1 * scaledDensity)
			strokeWidth = 1.0f * scaledDensity
		if (strokeWidth > 5 * scaledDensity)
			strokeWidth = 5.0f * scaledDensity

		this._paint.strokeWidth = strokeWidth
		this._path.moveTo(startPoint.x, startPoint.y)
		// The shaft stops 93% of the way along. The head is a four-point outline that runs from
		// there through two wings beside the 90% point, each twice the stroke width off the line,
		// to the tip.
		val controlPt0 = this._drawMath.findControlPointOfLine(startPoint, endPoint, 0.9f)
		val controlPt1 = this._drawMath.findControlPointOfLine(startPoint, endPoint, 0.93f)
		this._path.lineTo(controlPt1.x, controlPt1.y)
		this._canvas.drawPath(this._path, this._paint)
		this._path.reset()
		this._paint.reset()
		this._paint.style = Paint.Style.FILL
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		val startAngle = atan2(endPoint.y.toDouble() - startPoint.y, endPoint.x.toDouble() - startPoint.x)
		var curveControlPoint1Y = controlPt0.y + (sin(startAngle + Math.PI / 2) * strokeWidth * 2.0).toFloat()
		var curveControlPoint1X = controlPt0.x + (cos(startAngle + Math.PI / 2) * strokeWidth * 2.0).toFloat()
		val curveControlPoint1 = PointF(curveControlPoint1X, curveControlPoint1Y)
		curveControlPoint1Y = controlPt0.y + (sin(startAngle - Math.PI / 2) * strokeWidth * 2.0).toFloat()
		curveControlPoint1X = controlPt0.x + (cos(startAngle - Math.PI / 2) * strokeWidth * 2.0).toFloat()
		val curveControlPoint2 = PointF(curveControlPoint1X, curveControlPoint1Y)
		this._path.moveTo(controlPt1.x, controlPt1.y)
		this._path.lineTo(curveControlPoint1.x, curveControlPoint1.y)
		this._path.lineTo(endPoint.x, endPoint.y)
		this._path.lineTo(curveControlPoint2.x, curveControlPoint2.y)
		this._path.lineTo(controlPt1.x, controlPt1.y)
		this._canvas.drawPath(this._path, this._paint)
		this.invalidate()
	}

	private fun drawPointWith(startPoint: PointF, endPoint: PointF) {
		this._path.reset()
		this._paint.reset()
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		this._paint.strokeWidth = this._currentStrokeWidth

		// Only the start point is drawn, and the drag length just sizes the dot. A 64-pixel drag
		// gives sqrt 64 * 0.5 = 4, clamped to 1 to 6 density pixels.
		var circleRadius = (sqrt(this._drawMath.distanceBetween(startPoint, endPoint)) * 0.5).toFloat()

		val metrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(metrics)
		val density = metrics.density
		if (circleRadius < 1 * density)
			circleRadius = 1.0f * density
		if (circleRadius > 6 * density)
			circleRadius = 6.0f * density

		this._path.moveTo(startPoint.x, startPoint.y)
		this._paint.style = Paint.Style.FILL
		this._canvas.drawCircle(startPoint.x, startPoint.y, circleRadius, this._paint)
		this.invalidate()
	}

	private fun drawStampWith(startPoint: PointF, endPoint: PointF) {
		this._path.reset()
		this._paint.reset()
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		this._paint.strokeWidth = this._currentStrokeWidth
		val straightLineLength = this._drawMath.distanceBetween(startPoint, endPoint)
		val metrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(metrics)
		val scaledDensity = metrics.density
		// Stamp size is sqrt(length) * 0.75, clamped to 5 to 10 density pixels, and scales the
		// bitmap by size / 40. A 100-pixel drag at density 1 gives 7.5, so a factor of 0.1875.
		var stampSize = (sqrt(straightLineLength) * 0.75).toFloat()
		if (stampSize < 5 * scaledDensity)
			stampSize = 5 * scaledDensity
		if (stampSize > 10 * scaledDensity)
			stampSize = 10 * scaledDensity

		val imageToDraw = BitmapFactory.decodeResource(this.resources, this._currentStampFileId)
		val w = imageToDraw.width.toFloat() * (stampSize / 40)
		val h = imageToDraw.height.toFloat() * (stampSize / 40)
		val angleOfDisplay = (Math.toDegrees(0 - this._drawMath.angleBetween(startPoint, endPoint)) + 90).toFloat()

		this._canvas.save()
		// The bitmap is drawn from the start point, centred vertically on it, in a canvas rotated
		// about that point; save and restore keep the rotation off later drawing.
		this._canvas.rotate(angleOfDisplay, startPoint.x, startPoint.y)
		this._canvas.drawBitmap(
			imageToDraw,
			null,
			RectF(
				startPoint.x, startPoint.y - (h * 0.5f),
				startPoint.x + w, startPoint.y + h - (h * 0.5f)
			),
			null
		  )
		this._canvas.restore()
		this.invalidate()
	}

	private fun drawJaggedLineWith(start: PointF, end: PointF) {
		this._path.reset()
		this._paint.reset()
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		this._paint.strokeWidth = this._currentStrokeWidth
		this._paint.style = Paint.Style.STROKE
		this._paint.strokeCap = Paint.Cap.BUTT
		this.applyLineType()
		// Zigzag legs alternate at -45 and +45 degrees to the line. Each full leg is sqrt(2 * 7 *
		// 7), about 9.9, and advances 7 along the line, and the first leg is half length. The leg
		// count is ceil(length / 7), so a 30-pixel line gets 5 legs covering 3.5 + 4 * 7 = 31.5.
		var lastPt = start
		val straightLineLength = this._drawMath.distanceBetween(start, end)
		val lineAngle = atan2(end.y - start.y, end.x - start.x)
		val jaggedWidth = 7.0
		val legAngle = Math.PI / 4
		val jaggedHeight = sqrt(jaggedWidth.pow(2.0) * 2)
		val numberOfLines = ceil(straightLineLength / jaggedWidth).toInt()

		for (i in 0 until numberOfLines) {
			val direction = if (i % 2 == 0) -legAngle else legAngle
			val widthMod = if (i == 0) 0.5 else 1.0
			val newPt = PointF((lastPt.x + widthMod * jaggedHeight * cos(lineAngle + direction)).toFloat(), (lastPt.y + widthMod * jaggedHeight * sin(lineAngle + direction)).toFloat())
			this._path.moveTo(lastPt.x, lastPt.y)
			this._path.lineTo(newPt.x, newPt.y)
			lastPt = newPt
		}
		this._canvas.drawPath(this._path, this._paint)
		this.invalidate()
	}

	private fun drawCrossesLineWith(start: PointF, end: PointF) {
		// A copy, so the caller's start point is left as it is.
		var lastPt = PointF(start.x, start.y)
		this._path.reset()
		this._paint.reset()
		this._paint.isAntiAlias = true
		this._paint.isDither = true
		this._paint.color = this._currentColor
		this._paint.strokeWidth = this._currentStrokeWidth
		this._paint.strokeCap = Paint.Cap.BUTT
		this.applyLineType()

		// Crosses are two rows of short slanted strokes, one on each side of the line at
		// crossHeight / 2 - 2 (about 3.66) from it, slanting opposite ways so they cross.
		// crossHeight is sqrt(128), about 11.31, and the count is ceil(length / 9), so a 90-pixel
		// line gets 10 strokes per row.
		val totalLineLength = this._drawMath.distanceBetween(start, end)
		val lineAngle = atan2(end.y - start.y, end.x - start.x)
		val legAngle = Math.PI / 4
		val crossHeight = sqrt(2 * 8.0.pow(2.0))
		val numberOfCrosses = ceil(totalLineLength / (8.0 + 1.0)).toInt()

		lastPt.y = (lastPt.y.toDouble() + ((crossHeight / 2) - 2) * sin(lineAngle + Math.PI / 2)).toFloat()
		lastPt.x = (lastPt.x.toDouble() + ((crossHeight / 2) - 2) * cos(lineAngle + Math.PI / 2)).toFloat()

		for (i in 0 until numberOfCrosses) {
			val direction = if (i % 2 == 0) -legAngle else legAngle
			// Each step advances about 8.7 along the line: the full stroke length at 45 degrees
			// plus one pixel in the mirrored direction.
			val newPt = PointF(
				(lastPt.x.toDouble() + 1.0 * crossHeight * cos(lineAngle + direction) + 1.0 * cos(lineAngle - direction)).toFloat(),
				(lastPt.y.toDouble() + 1.0 * crossHeight * sin(lineAngle + direction) + 1.0 * sin(lineAngle - direction)).toFloat())
			this._path.moveTo(lastPt.x.toFloat(), lastPt.y.toFloat())
			this._path.lineTo(
				(lastPt.x.toDouble() + (crossHeight - 1.0) * cos(lineAngle + direction)).toFloat(),
				(lastPt.y.toDouble() + (crossHeight - 1.0) * sin(lineAngle + direction)).toFloat())
			lastPt = newPt
		}

		// The second row starts again from the original start, reusing the PointF left by the
		// first loop.
		lastPt.y = (start.y.toDouble() + ((crossHeight / 2) - 2) * sin(lineAngle - Math.PI / 2)).toFloat()
		lastPt.x = (start.x.toDouble() + ((crossHeight / 2) - 2) * cos(lineAngle - Math.PI / 2)).toFloat()

		// Directions are reversed relative to the first row.
		for (i in 0 until numberOfCrosses) {
			val direction = if (i % 2 == 0) legAngle else -legAngle
			val newPt = PointF(
					(lastPt.x + 1.0 * crossHeight * cos(lineAngle + direction) + 1.0 * cos(
						lineAngle - direction
					)).toFloat(),
					(lastPt.y + 1.0 * crossHeight * sin(lineAngle + direction) + 1.0 * sin(
						lineAngle - direction
					)).toFloat()
			)
			this._path.moveTo(lastPt.x.toFloat(), lastPt.y.toFloat())
			this._path.lineTo(
				(lastPt.x + (crossHeight - 1.0) * cos(lineAngle + direction)).toFloat(),
				(lastPt.y + (crossHeight - 1.0) * sin(lineAngle + direction)).toFloat()
			)
			lastPt = newPt
		}

		this._canvas.drawPath(this._path, this._paint)
		this.invalidate()
	}
	// endregion

	private fun applyLineType() {
		// Dashed lines get 8 on and 12 off, and solid only forces stroke style. Callers reset the
		// paint first, which clears any earlier dash effect.
		val dashPattern = floatArrayOf(8.0f, 12.0f)
		when (this._currentLineType) {
			DrawViewLineType.LINE_DASHED -> {
				this._paint.pathEffect = DashPathEffect(dashPattern, 0.0f)
			}
			DrawViewLineType.LINE_SOLID -> {
				this._paint.style = Paint.Style.STROKE
			}
		}
	}

	// Clamps to the view's width and height by changing the passed point itself and returns that
	// same object, so a field passed in is clamped in place. A point at (-5, 400) in a 300-pixel
	// view becomes (0, 300).
	private fun clipPointToBounds(pointToClip: PointF): PointF {
		if (pointToClip.x > this.width) {
			pointToClip.x = this.width.toFloat()
		}
		if (pointToClip.x < 0) {
			pointToClip.x = 0f
		}
		if (pointToClip.y > this.height) {
			pointToClip.y = this.height.toFloat()
		}
		if (pointToClip.y < 0) {
			pointToClip.y = 0f
		}
		return pointToClip
	}

	// True when the point keeps withSize from every edge; with withSize 10 and a 300-pixel width,
	// x must lie within 10 to 290.
	private fun isPointInBounds(point: PointF, withSize: Int): Boolean {
		if (point.x - withSize < 0)
			return false
		if (point.y - withSize  < 0)
			return false
		if (point.x + withSize > this.width)
			return false
		if (point.y + withSize > this.height)
			return false
		return true
	}

	// Order matters. Clipping comes first, then angle lock, which takes precedence over
	// snap-to-angle, and point snapping comes last, so snapping to an existing point overrides an
	// angle constraint.
	private fun resolvePoint(point: PointF): PointF {
		var ptToUse = this.clipPointToBounds(point)
		ptToUse = if (DiagramEditorStackPropertyController.angleLock)
			this.lockAngleInDegrees(this._startPoint, ptToUse)
		else if (DiagramEditorStackPropertyController.snapToAngle)
			this.snapToAngles(this._startPoint, ptToUse)
		else
			ptToUse
		return if (DiagramEditorStackPropertyController.snapToPoint)
			this.snapToPoints(ptToUse)
		else
			ptToUse
	}

	// Same mean as averagePointFromArray; used to place the shape option and move controls.
	private fun averagePointOfPolygonWithPoints(pts: ArrayList<DataPoint>): PointF {
		var result = PointF(0f, 0f)
		for (pt in pts) {
			result.x += pt.x
			result.y += pt.y
		}
		result.x = result.x / pts.size
		result.y = result.y / pts.size
		return result
	}

	// Neighbours wrap around: the previous of vertex 0 is the last vertex, and the next of the
	// last vertex is vertex 0.
	private fun findPreviousPointOnShape(shapePointIndex: Int): PointF {
		val shape = this._drawHistory[this._selectIndex]
		val i = if (shapePointIndex - 1 < 0) shape.pts.size-1 else shapePointIndex-1
		return PointF(shape.pts[i].x, shape.pts[i].y)
	}

	private fun findNextPointOnShape(shapePointIndex: Int): PointF {
		val shape = this._drawHistory[this._selectIndex]
		val i = if (shapePointIndex + 1 >= shape.pts.size) 0 else shapePointIndex + 1
		return PointF(shape.pts[i].x, shape.pts[i].y)
	}

	// Projects the drag onto the locked direction. The drag vector is taken with y flipped so up
	// is positive, and the absolute dot product with the unit vector at drawAngle gives the kept
	// length. With drawAngle 0, start (100,100) and end (150,80), the length is 50, and the result
	// is (150,100) when the chosen direction is 0.
	private fun lockAngleInDegrees(startPoint: PointF, endPoint: PointF): PointF {
		val degrees = DiagramEditorStackPropertyController.drawAngle
		val degreesCorrected = degrees.toDouble()
		val angleAsRadians = Math.toRadians(degreesCorrected)
		val vectorMagnitude = PointF(endPoint.x - startPoint.x, -(endPoint.y - startPoint.y))
		val checkVector = PointF(cos(angleAsRadians).toFloat(), sin(angleAsRadians).toFloat())
		val dotProduct = abs(vectorMagnitude.x * checkVector.x + vectorMagnitude.y * checkVector.y)
		val vectorAngle = this._drawMath.angleBetween(startPoint, endPoint) * (180 / Math.PI)
		val degreeLimit = 90.0
		val angleDegrees1 = this._drawMath.clipAngleToNeg180ToPos179Deg(vectorAngle - degreeLimit)
		val angleDegrees2 = this._drawMath.clipAngleToNeg180ToPos179Deg(degreesCorrected)
		// The axis turns by 180 degrees when the drag angle minus 90 lies more than 90 degrees
		// from the locked angle, so the point can land on either side of the start.
		val chosenAngle = if (abs(
				angleDegrees1 - angleDegrees2) > degreeLimit) this._drawMath.clipAngleToNeg180ToPos179Deg(
			angleDegrees2 + 180) else angleDegrees2
		val angleAsRadiansTemp = chosenAngle * (Math.PI / 180)
		val newPtX = startPoint.x + cos(angleAsRadiansTemp).toFloat() * dotProduct
		val newPtY = startPoint.y + dotProduct * (-sin(angleAsRadiansTemp)).toFloat()
		return PointF(newPtX, newPtY)
	}

	// Picks the closest of 16 directions spaced pi/8 apart, from 0 to 15pi/8, against the negated
	// drag angle, and ties keep the earlier one. The result keeps the drag's length and is placed
	// at that direction plus pi/2.
	private fun snapToAngles(startPt: PointF, endPt: PointF): PointF {
		val distBetweenPoints = this._drawMath.distanceBetween(startPt, endPt)
		val snapToAngleArray = mutableListOf<Double>()
		val interval = (2f / 16f)
		for (i in 0 until 16) {
			snapToAngleArray.add(i.toFloat() * interval * Math.PI)
		}
		var bestAngle = 2 * Math.PI
		var bestClosestAngle = 0.0
		val currentAngle = -this._drawMath.angleBetween(startPt, endPt)
		for (a in snapToAngleArray) {
			val angleDifference = this._drawMath.angleDifference(currentAngle, a)
			if (angleDifference < bestAngle) {
				bestAngle = angleDifference
				bestClosestAngle = snapToAngleArray[snapToAngleArray.indexOf(a)]
			}
		}
		val newX = startPt.x + (distBetweenPoints * cos(bestClosestAngle + Math.PI / 2)).toFloat()
		val newY = startPt.y + (distBetweenPoints * sin(bestClosestAngle + Math.PI / 2)).toFloat()
		return PointF(newX, newY)
	}

	// Looks for an existing line end or scalp point within _snapThreshold and returns it;
	// otherwise the point comes back unchanged. Only straight, jagged and crosses lines snap to
	// record ends.
	private fun snapToPoints(point: PointF): PointF {
		var closestPoint = PointF(0f, 0f)
		var bestMatchDist = 10_000.0
		if (this._drawHistory.size > 0) {
			for (data in this._drawHistory) {
				when(this._currentDrawType) {
					DrawViewDrawType.JAGGED, DrawViewDrawType.STRAIGHT_LINE, DrawViewDrawType.CROSSES -> {
						// The first two points of every record with two or more points are
						// candidates, including vertices 0 and 1 of shapes.
						if (data.pts.size >= 2) {
							val pt0 = PointF(data.pts[0].x, data.pts[0].y)
							val pt1 = PointF(data.pts[1].x, data.pts[1].y)
							val dist0 = this._drawMath.distanceBetween(point, pt0)
							val dist1 = this._drawMath.distanceBetween(point, pt1)
							if (dist0 < bestMatchDist) {
								bestMatchDist = dist0
								closestPoint = pt0
							}
							if (dist1 < bestMatchDist) {
								bestMatchDist = dist1
								closestPoint = pt1
							}
						}
					}
					else -> {}
				}
				// The check runs after each record, so the first record in history with a point
				// inside the threshold wins even if a later record is closer.
				if (bestMatchDist < _snapThreshold)
					return closestPoint
			}
		}

		// scalp points of the head sheet
		this._scalpPoints?.let { scalpPoints ->
			when (this._currentDrawType) {
				// Scalp points apply only to straight and jagged lines. Each entry's first element
				// must be an [x, y] pair of Int or Double; any other value is logged and read as
				// 0.
				DrawViewDrawType.JAGGED, DrawViewDrawType.STRAIGHT_LINE -> {
					for (i in 0 until scalpPoints.length()) {
						val indexZeroPts = (scalpPoints[i] as JSONArray)[0] as JSONArray
						val pt0: Float = when {
							indexZeroPts[0] is Int -> (indexZeroPts[0] as Int).toFloat()
							indexZeroPts[0] is Double -> (indexZeroPts[0] as Double).toFloat()
							else -> {
								Log.d("devTag", "PROBLEM WITH SCALP POINTS")
								0.0f
							}
						}
						val pt1: Float = when {
							indexZeroPts[1] is Int -> (indexZeroPts[1] as Int).toFloat()
							indexZeroPts[1] is Double -> (indexZeroPts[1] as Double).toFloat()
							else -> {
								Log.d("devTag", "PROBLEM WITH SCALP POINTS")
								0.0f
							}
						}

						// Both coordinates are scaled by the same fixed factor before the distance
						// test.
						val scalpPoint = PointF(pt0 * 0.413467f, pt1 * 0.413467f)
						val dist = this._drawMath.distanceBetween(point, scalpPoint)
						if (dist < bestMatchDist) {
							bestMatchDist = dist
							closestPoint = scalpPoint
						}
					}
				}
				else -> {
				}
			}
		}
		// The threshold is tested again because the loops above may have found a best match that
		// is still too far away.
		return if (bestMatchDist < _snapThreshold) closestPoint else point
	}

	// Writes the controller's selected tool and colour into the selected record and redraws, so a
	// line can change type in place.
	fun editCurrentlySelectedTool() {
		this._drawHistory[this._selectIndex].dT = DiagramEditorStackPropertyController.selectedTool.ordinal
		this._drawHistory[this._selectIndex].tC = DiagramEditorStackPropertyController.selectedColorWithOpacity
		this.renderHistory()
	}

	// For the listed tools the third point is dropped, removing any curve control gained from
	// edits; the record is not redrawn here.
	fun applyEditSelection() {
		val data = this._drawHistory[this._selectIndex]
		when (DrawViewToolType.values()[data.dT]) {
			DrawViewToolType.ORANGE_ARROW,
			DrawViewToolType.RED_OVER_DIRECTION,
			DrawViewToolType.GREEN_NATURAL_PART,
			DrawViewToolType.BLUE_ELEVATION,
			DrawViewToolType.BLUE_NINETY_DEGREES,
			DrawViewToolType.BLACK_DETAILING,
			DrawViewToolType.BLACK_FREEHAND,
			DrawViewToolType.RED_NO_OVER_DIRECTION,
			DrawViewToolType.BLACK_CLIPPER,
			DrawViewToolType.BLACK_SCISSOR -> {
				if (data.pts.size > 2) {
					this._drawHistory[this._selectIndex].pts.removeAt(2)
				}
			}
			else -> {
			}
		}
	}

	// These two methods only change the fill used by the next record; existing shapes keep their
	// stored colours and angle.
	fun gradientAngleChanged() {
		this._currentFillAngle = DiagramEditorStackPropertyController.gradientAngle
	}

	fun gradientColorChanged() {
		this._currentFillColors = arrayListOf(
			DiagramEditorStackPropertyController.gradientColor1,
			DiagramEditorStackPropertyController.gradientColor2
		)
	}

	// Builds a record with no points from the controller's settings, so tool selection goes
	// through the same table as record replay.
	fun applyDrawToolSelection() {
		val dData = PointData(
				arrayListOf<DataPoint>(),
				DiagramEditorStackPropertyController.selectedTool.ordinal,
				DiagramEditorStackPropertyController.selectedColorWithOpacity,
				arrayListOf(
					DiagramEditorStackPropertyController.gradientColor1,
					DiagramEditorStackPropertyController.gradientColor2
				),
				DiagramEditorStackPropertyController.gradientAngle)
		this.applyDrawToolWithPointData(dData)
	}

	// Maps a record's tool to the shared drawing fields: draw type, line type, stroke width in
	// density pixels and stamp resource. Only the three shape tools set the fill type, so other
	// tools keep the previous fill type, and unlisted tools leave draw type, line type and width
	// unchanged.
	private fun applyDrawToolWithPointData(data: PointData) {
		this._currentToolType = DrawViewToolType.values()[data.dT]
		this._currentColor = data.tC
		this._currentFillColors = data.clr
		this._currentFillAngle = data.angle

		val metrics = DisplayMetrics()
		context.windowManager.defaultDisplay.getMetrics(metrics)
		val density = metrics.density

		when (this._currentToolType) {
			DrawViewToolType.GREEN_SEGMENTS -> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STRAIGHT_LINE
				this._currentStrokeWidth = 5f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.GREEN_PANELS-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STRAIGHT_LINE
				this._currentStrokeWidth = 3f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.GREEN_SECTIONS-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STRAIGHT_LINE
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.GREEN_SECTIONS_CROSSING-> {
				this._currentLineType = DrawViewLineType.LINE_DASHED
				this._currentDrawType = DrawViewDrawType.STRAIGHT_LINE
				this._currentStrokeWidth = 2f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.GREEN_NATURAL_PART-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.JAGGED
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.BLUE_EXPANDED-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STRAIGHT_LINE
				this._currentStrokeWidth = 3f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.BLUE_CUTTING-> {
				this._currentLineType = DrawViewLineType.LINE_DASHED
				this._currentDrawType = DrawViewDrawType.STRAIGHT_LINE
				this._currentStrokeWidth = 2f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.BLUE_ELEVATION-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.ARROW
				this._currentStrokeWidth = 2f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.BLUE_NINETY_DEGREES-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.POINT
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = -1
			}
			// These tools share the STAMP draw type and differ only in the drawable they stamp.
			DrawViewToolType.BLACK_FREEHAND-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STAMP
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = R.drawable.freehand_draw
			}
			DrawViewToolType.BLACK_DETAILING-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.CROSSES
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.BLACK_SCISSOR-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STAMP
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = R.drawable.scissor_comb_draw
			}
			DrawViewToolType.BLACK_CLIPPER-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STAMP
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = R.drawable.clipper_comb_draw
			}
			DrawViewToolType.RED_OVER_DIRECTION-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.ARROW
				this._currentStrokeWidth = 2f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.RED_NO_OVER_DIRECTION-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.POINT
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.PURPLE_TEMPORARY_LINE-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.STRAIGHT_LINE
				this._currentStrokeWidth = 3f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.ORANGE_ARROW-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.ARROW
				this._currentStrokeWidth = 3f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.SOLID_SHAPE-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.SHAPE
				this._currentFillType = DrawViewFillType.FILL_SOLID
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = -1
			}
			DrawViewToolType.SLICE_SHAPE-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.SHAPE
				this._currentFillType = DrawViewFillType.THIN_STRIPES
				this._currentStampFileId = -1
				this._currentStrokeWidth = 1f * density
			}
			DrawViewToolType.GRADIENT_SHAPE-> {
				this._currentLineType = DrawViewLineType.LINE_SOLID
				this._currentDrawType = DrawViewDrawType.SHAPE
				this._currentFillType = DrawViewFillType.GRADIENT
				this._currentStrokeWidth = 1f * density
				this._currentStampFileId = -1
			}
			else -> {
			}
		}
	}

	// This view keeps every touch, and child controls never receive events, which is why
	// determineRecipientOfMotionEvent hit-tests them by hand.
	override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {return true}
}
