/*
 * Runs the diagram editor, where the user draws on a DrawView over a head-sheet image chosen by
 * the diagram's section. On start the activity opens the diagram list, and the chosen diagram
 * comes back in onActivityResult, which loads its points, scalp points and saved background into
 * the DrawView. One fragment container is swapped between the tools, edit-mode and camera-snap
 * fragments. The activity also takes callbacks from those fragments, the DrawView and the gradient
 * slider. The mode flags live in DiagramEditorStackPropertyController and gate clicks and menu
 * items. The drawing is saved on menu actions and on destroy, and a thumbnail is rendered on pause
 * and when sharing.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ContentFrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.zoom.ZoomEngine
import com.otaliastudios.zoom.ZoomLayout
import com.dalrelix.talrorex.colorsystemandroid.misc.DiagramEditorFragmentType
import com.dalrelix.talrorex.colorsystemandroid.misc.MY_PERMISSIONS_REQUEST_CAMERA
import com.dalrelix.talrorex.colorsystemandroid.misc.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_DIAGRAM_SELECTED
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_SEGUE_BACK_FROM_DIAGRAM_EDITOR
import com.dalrelix.talrorex.colorsystemandroid.misc.checkDiskForImageBitmap
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWith
import com.dalrelix.talrorex.colorsystemandroid.misc.writeImageToDisk
import com.dalrelix.talrorex.colorsystemandroid.misc.NewTitleUseCase
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramSheet
import com.dalrelix.talrorex.colorsystemandroid.models.PointData
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book.ColorBookTOC

import edu.talrorex.colorsystem.R

import java.io.IOException
import java.io.InputStream
import java.util.UUID

import org.json.JSONArray

/**
 * The activity implements each fragment's and view's callback interface, so those components call
 * straight back into it rather than talking to each other.
 */
class DiagramEditorScreen: AppCompatActivity(), ToolsFragment.ToolsFragmentInterface, View.OnClickListener, DrawView.DrawViewInterface, DrawEditModeFragment.DrawEditModeInterface, CameraSnapBackgroundFragment.CameraSnapBackgroundInterface, ShapesFragment.ShapeFragmentInterface, ShapeGradientFragment.ShapeGradientInterface, CircularGradientSlider.OnCircularGradientSliderEventListener {


    /**
     * Set only in onActivityResult once a diagram is chosen. While null, no thumbnail is rendered,
     * nothing is shared and a camera picture is discarded.
     */
    internal var _currentDiagram: DiagramSheet? = null
    /**
     * This and the next two fields are reassigned by buildFragment each time it puts a new
     * fragment of that type into the container.
     */
    private var _toolsSnapFragment: ToolsSnapHolderFragment? = null
    private var _drawEditModeFragment: DrawEditModeFragment? = null
    private var _cameraSnapFragment: CameraSnapBackgroundFragment? = null
    /**
     * Keeps the global-layout listener in onCreate to a single run. The listener stays registered,
     * so later layout passes check only this flag.
     */
    private var _hasAdjustedToolMenu: Boolean = false
    private lateinit var _sharedPref: SharedPreferences
    /**
     * Cleared just before leaving for the diagram list or the color book and set again in
     * onResume. While it is false, onOptionsItemSelected swallows every item, so a second tap
     * cannot start a second screen.
     */
    private var _canSegue: Boolean = true
    /**
     * Built in code, not from the layout. It sits in the background frame only while camera mode
     * is on.
     */
    internal lateinit var _cameraView: CameraView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The camera is configured for still pictures only, with flash, audio and video all off,
        // and zoom starts at 1.
        _cameraView = CameraView(this)
        _cameraView.flash = Flash.OFF
        _cameraView.zoom = 1f
        _cameraView.audio = Audio.OFF
        _cameraView.videoMaxSize = 0
        _cameraView.videoMaxDuration = 0
        _cameraView.mode = Mode.PICTURE
        // Runs after cameraButtonPressed calls takePictureSnapshot; the picture is decoded at the
        // camera view's size.
        _cameraView.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                super.onPictureTaken(result)
                result.toBitmap(_cameraView.width, _cameraView.height) { bitmap ->

                    val diagramSheet = _currentDiagram
                    // With no diagram chosen, or if decoding yields no bitmap, the picture is
                    // dropped and camera mode stays on.
                    if (diagramSheet != null) {
                        val guid = diagramSheet.guid
                        if (bitmap != null) {
                            val drawView = findViewById<DrawView>(R.id.diagramEditorDrawView)
                            val targetWidth = drawView.width
                            val targetHeight = findViewById<DrawView>(R.id.diagramEditorDrawView).height
                            // The ratio is the draw view's width over its height; for example, a
                            // 1000 x 1250 view gives 0.8.
                            val aspectRatio = targetWidth.toFloat() / targetHeight

                            var cropWidth: Int
                            var cropHeight: Int
                            val cropX: Int
                            val cropY: Int

                            // Picture smaller than the draw view: crop a centered region with the view's aspect ratio
                            if (bitmap.width < targetWidth || bitmap.height < targetHeight) {
                                // In portrait pictures the crop is at most the full picture width
                                // wide and centred vertically, so it stays inside the bitmap. For
                                // example, a 600 x 800 picture with a ratio of 1.0 gives a 600 x
                                // 600 crop starting at y = 100.
                                if (bitmap.width < bitmap.height) {
                                    cropWidth = minOf(bitmap.width, (bitmap.width * aspectRatio).toInt())
                                    cropHeight = (cropWidth / aspectRatio).toInt()

                                    cropX = 0
                                    cropY = (bitmap.height - cropHeight) / 2
                                } else {
                                    // Landscape pictures get a crop that is as wide as the picture
                                    // is tall, centred horizontally. For example, an 800 x 600
                                    // picture with a ratio of 1.0 gives a 600 x 600 crop starting
                                    // at x = 100.
                                    cropWidth = bitmap.height
                                    cropHeight = (bitmap.height / aspectRatio).toInt()

                                    cropX = (bitmap.width - bitmap.height) / 2;
                                    cropY = 0
                                }
                            } else {
                                // A picture at least as large as the view in both sides is cut
                                // from its top-left corner at exactly the view's size, without
                                // scaling. For example, a 1440 x 1920 picture and a 1000 x 1250
                                // view give a 1000 x 1250 crop at (0, 0).
                                cropX = 0
                                cropY = 0
                                cropWidth = targetWidth
                                cropHeight = targetHeight
                            }

                            // The crop rectangle must lie inside the bitmap, or createBitmap
                            // throws.
                            val screenSizedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight)

                            // The "_background" suffix is the name onActivityResult looks up with
                            // checkDiskForImageBitmap, so the photo comes back when the diagram is
                            // reopened. It is kept apart from the thumbnail, which is saved under
                            // the bare guid.
                            this@DiagramEditorScreen.writeImageToDisk(guid + "_background", screenSizedBitmap)
                            findViewById<DrawView>(R.id.diagramEditorDrawView).setBackgroundImage(screenSizedBitmap, true)
                            // Leaving camera mode here closes the camera and brings back the tools
                            // fragment.
                            enableCameraMode(false)
                        }
                    }
                }
            }
        })


        setContentView(R.layout.activity_diagram_editor_screen)
        setOrientation(true)

        // This preference file holds the snap settings that restoreSnapControlState reads.
        _sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // All wiring below happens only in portrait. In any other orientation no listeners are set
        // and no diagram list is opened.
        if(resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {

            findViewById<ImageButton>(R.id.diagramEditorUndoButton).setOnClickListener(this)
            findViewById<ImageButton>(R.id.diagramEditorRedoButton).setOnClickListener(this)
            findViewById<ImageButton>(R.id.diagramEditorSnapControlPointsButton).setOnClickListener(this)

            // onUpdate fires on every matrix change, pans included. The check against _lastZoom
            // forwards a zoom to the DrawView only when the scale really changed and is a number.
            findViewById<ZoomLayout>(R.id.diagramEditorZoomLayout).engine.addListener(object : ZoomEngine.Listener {
                public override fun onUpdate(engine: ZoomEngine, matrix: Matrix) {

                    if(!java.lang.Float.isNaN(engine.zoom) && engine.zoom != _lastZoom) {
                        _lastZoom = engine.zoom
                        findViewById<DrawView>(R.id.diagramEditorDrawView).setZoom(_lastZoom)
                    }
                }

                public override fun onIdle(engine: ZoomEngine) {
                    // The idle callback only writes a log line.
                    Log.d("devTag", "this needs to be implemented but we have no use case for it")
                }
            })

            // Opens the diagram list on every start. The chosen diagram comes back through
            // onActivityResult with REQUEST_CODE_DIAGRAM_SELECTED.
            segueToDiagramSheetTOC()

            // The snap settings reach the shared controller before the tools fragment is built,
            // because that build waits for the layout listener below.
            restoreSnapControlState()
            val layout = findViewById<LinearLayout>(R.id.diagramEditorMainConstraintLayout)
            // Sizing needs the measured heights of the buttons and separator, which are only known
            // after the first layout pass, so the work runs from this callback.
            layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if(!_hasAdjustedToolMenu) {
                        _hasAdjustedToolMenu = true
                        adjustToolsMenuLayoutSize()
                        buildFragment(DiagramEditorFragmentType.TOOLS_SNAP_FRAGMENT)
                    }
                }

            })

            // The current draw tool is applied first, then the activity registers as the
            // DrawView's callback target.
            findViewById<DrawView>(R.id.diagramEditorDrawView).applyDrawToolSelection()
            findViewById<DrawView>(R.id.diagramEditorDrawView).setDrawViewInterface(this)
        }
    }

    /**
     * Each call builds its own SeatTime. The view is logged every time. The session prompt is
     * shown only when the previous session was flagged as ended on close, and that flag is cleared
     * right after.
     */
    override fun onResume() {
        super.onResume()
        _canSegue = true
        val seatTime = SeatTime(this);
        seatTime.logAction("DiagramEditorScreen.kt onResume()", "viewed diagram editor")
        if(SeatTime(this).sessionEndedOnClose())
        {
            SeatTime(this).promptSession(this, null)
            SeatTime(this).setSessionEndedOnClose(false)
        }
    }
    /**
     * The camera is released first. saveDiagram then reads both histories from the DrawView.
     */
    override fun onDestroy() {
        super.onDestroy()
        _cameraView.destroy()
        saveDiagram()
    }

    /**
     * Selectors are hidden before the thumbnail is rendered so their handles stay out of the
     * image. Camera mode is then switched off, so the editor comes back in tool mode.
     */
    override fun onPause() {
        if(_currentDiagram != null)
        {
            findViewById<DrawView>(R.id.diagramEditorDrawView).hideSelectors()
            renderDrawingThumbnail()
        }
        super.onPause()

        _cameraView.close()
        enableCameraMode(false)
    }

    override fun onBackPressed() {
        // This result code tells the caller that the editor was closed with Back.
        setResult(REQUEST_CODE_SEGUE_BACK_FROM_DIAGRAM_EDITOR)
        finish()
    }

    /**
     * Clicks are ignored while a finger is on the DrawView or while edit or camera mode is on. The
     * button is found by comparing the clicked view with each button in turn.
     */
    override fun onClick(v: View?) {

        if(DiagramEditorStackPropertyController.isDrawViewTouching || DiagramEditorStackPropertyController.isInEditOrCameraMode)
            return

        if(v == findViewById<ImageButton>(R.id.diagramEditorUndoButton))
            findViewById<DrawView>(R.id.diagramEditorDrawView).undo()


        else if(v == findViewById<ImageButton>(R.id.diagramEditorRedoButton))
            findViewById<DrawView>(R.id.diagramEditorDrawView).redo()


        else if(v == findViewById<ImageButton>(R.id.diagramEditorSnapControlPointsButton)) {
            // The snap button toggles the selectors. Selector mode is set only when there is draw
            // history, so on an empty drawing the flag stays false and every press shows the
            // selectors again.
            if(DiagramEditorStackPropertyController.isInSelectorMode) {
                findViewById<DrawView>(R.id.diagramEditorDrawView).hideSelectors()
                DiagramEditorStackPropertyController.isInSelectorMode = false
            }
            else {
                findViewById<DrawView>(R.id.diagramEditorDrawView).showSelectors()
                if(findViewById<DrawView>(R.id.diagramEditorDrawView)._drawHistory.size > 0)
                    DiagramEditorStackPropertyController.isInSelectorMode = true
                else
                    DiagramEditorStackPropertyController.isInSelectorMode = false
            }
        }
    }

    /**
     * Fills the screen height below the status bar and the content top between the zoom area and
     * the tools menu. It tries to give the drawing a square the width of the screen, unless that
     * would leave the tools menu shorter than the buttons need. For example, a 1080 x 1920 screen
     * with a status bar of 60 and a content top of 150 gives 1710 and a leftover of 630. With 450
     * needed, the tools get 630 and the zoom area gets 1080. If the leftover were 300, the tools
     * would get 450 and the zoom area 1260. When the leftover equals the need, neither size
     * changes.
     */
    private fun adjustToolsMenuLayoutSize() {

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth: Int = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        val rectangle = Rect()
        val window: Window = window
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        val statusBarHeight = rectangle.top
        val contentViewTop: Int = window.findViewById<ContentFrameLayout>(Window.ID_ANDROID_CONTENT).top

        // The three buttons, the separator and a fixed 50-pixel margin, all in pixels.
        val imageButtonHeight = findViewById<ImageButton>(R.id.diagramEditorUndoButton).height +
                findViewById<ImageButton>(R.id.diagramEditorRedoButton).height +
                findViewById<ImageButton>(R.id.diagramEditorSnapControlPointsButton).height +
                findViewById<View>(R.id.diagramEditorMainSeparatorView).height + 50

        val zoomLayoutHeight = screenHeight - contentViewTop - statusBarHeight
        val smallHeight = zoomLayoutHeight - screenWidth
        val toolMenuLayout = findViewById<ConstraintLayout>(R.id.diagramEditorToolsConstraintLayout)

        val toolMenuParams = toolMenuLayout.layoutParams
        val zoomLayoutParams = findViewById<ZoomLayout>(R.id.diagramEditorZoomLayout).layoutParams

        if (smallHeight < imageButtonHeight) {
            toolMenuParams.width = screenWidth
            toolMenuParams.height = imageButtonHeight
            findViewById<ConstraintLayout>(R.id.diagramEditorToolsConstraintLayout).layoutParams = toolMenuParams

            zoomLayoutParams.width = screenWidth
            zoomLayoutParams.height = zoomLayoutHeight - imageButtonHeight
            findViewById<ZoomLayout>(R.id.diagramEditorZoomLayout).layoutParams = zoomLayoutParams

        } else if (smallHeight > imageButtonHeight) {
            toolMenuParams.width = screenWidth
            toolMenuParams.height = smallHeight
            findViewById<ConstraintLayout>(R.id.diagramEditorToolsConstraintLayout).layoutParams = toolMenuParams

            zoomLayoutParams.width = screenWidth
            zoomLayoutParams.height = zoomLayoutHeight - smallHeight
            findViewById<ZoomLayout>(R.id.diagramEditorZoomLayout).layoutParams = zoomLayoutParams
        }
    }

    /**
     * When a key is missing, snap to point and snap to angle default to on, angle lock to off and
     * the draw angle to 0.
     */
    private fun restoreSnapControlState() {

        DiagramEditorStackPropertyController.snapToPoint = _sharedPref.getBoolean(getString(R.string.snap_to_point_preference), true)
        DiagramEditorStackPropertyController.snapToAngle = _sharedPref.getBoolean(getString(R.string.snap_to_angle_preference), true)
        DiagramEditorStackPropertyController.angleLock = _sharedPref.getBoolean(getString(R.string.angle_lock_preference), false)
        DiagramEditorStackPropertyController.drawAngle = _sharedPref.getInt(getString(R.string.draw_angle_preference), 0)
    }

    /**
     * Every call makes a new fragment and replaces whatever is in the single container, even if it
     * is the same type. commit is asynchronous, so the new fragment is attached only after the
     * transaction runs.
     */
    private fun buildFragment(fragmentType: DiagramEditorFragmentType) {
        when(fragmentType) {
            DiagramEditorFragmentType.TOOLS_SNAP_FRAGMENT -> {
                val newFragment = ToolsSnapHolderFragment()
                supportFragmentManager.beginTransaction().replace(R.id.diagramEditorMainFragmentContainer, newFragment, "toolsSnapFragment").commit()
                _toolsSnapFragment = newFragment
            }
            DiagramEditorFragmentType.EDIT_MODE_FRAGMENT -> {
                val newFragment = DrawEditModeFragment()
                supportFragmentManager.beginTransaction().replace(R.id.diagramEditorMainFragmentContainer, newFragment, "drawEditModeFragment").commit()
                _drawEditModeFragment = newFragment
            }
            DiagramEditorFragmentType.CAMERA_SNAP_FRAGMENT -> {
                val newFragment = CameraSnapBackgroundFragment()
                supportFragmentManager.beginTransaction().replace(R.id.diagramEditorMainFragmentContainer, newFragment, "cameraSnapFragment").commit()
                _cameraSnapFragment = newFragment
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_button_diagram_editor_menu, menu)
        return true
    }

    /**
     * Returning true while blocked consumes the tap without acting on it. Otherwise the drawing is
     * saved before any item runs, including items that fall through to false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(!_canSegue || DiagramEditorStackPropertyController.isDrawViewTouching || DiagramEditorStackPropertyController.isInEditOrCameraMode)
            return true

        saveDiagram()

        when(item.itemId) {
            R.id.diagramEditorViewAllDiagramsMenuItem -> segueToDiagramSheetTOC()
            // Both rename items open the same dialog and differ only by the use case passed under
            // "newTitleUseCase".
            R.id.diagramEditorRenameDiagramMenuItem -> {
                val dialogTitle = Intent(this, NewTitleDialog::class.java)
                dialogTitle.putExtra("newTitleUseCase", NewTitleUseCase.USE_CASE_RENAME_DIALOG)
                startActivity(dialogTitle)
            }
            R.id.diagramEditorRenameCollectionMenuItem -> {
                val dialogTitle = Intent(this, NewTitleDialog::class.java)
                dialogTitle.putExtra("newTitleUseCase", NewTitleUseCase.USE_CASE_RENAME_COLLECTION)
                startActivity(dialogTitle)
            }
            // ProjectController decides which diagram is current. After deleting it, the diagram
            // list opens so another one can be chosen.
            R.id.diagramEditorDeleteDiagramMenuItem -> {
                val diagram = ProjectController.getDiagram(this@DiagramEditorScreen)
                if(diagram != null) {
                    ProjectController.deleteDiagram(this, diagram)
                    segueToDiagramSheetTOC()
                }
            }
            // CLEAR_TOP with SINGLE_TOP reuses a ColorBookTOC already in the task and finishes the
            // activities above it. The extra is set to true before the screen starts.
            R.id.diagramEditorSegueToCuttingBook -> {
                _canSegue = false
                val segue = Intent(this, ColorBookTOC::class.java)
                segue.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                segue.putExtra("segueToCuttingBookAutomatically", true)
                startActivity(segue)
            }
            // Camera mode starts here right away if the permission is held; otherwise it starts
            // from onRequestPermissionsResult.
            R.id.diagramEditorChangeBackground -> {
                checkCameraPermissions()
            }
            // Leaving camera mode first restores the tools fragment, then the shown background is
            // cleared.
            R.id.diagramEditorUndoBackground -> {
                enableCameraMode(false)
                findViewById<DrawView>(R.id.diagramEditorDrawView).setBackgroundImage(null, true)
            }
            R.id.diagramEditorShareDiagramsMenuItem -> {
                sendAsEmail()
            }
            else -> return false
        }
        return true

    }

    /**
     * Items are hidden by position, so this depends on the order in the menu resource.
     * dimNonEssentialViews calls invalidateOptionsMenu, which brings the menu back here.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if(DiagramEditorStackPropertyController.isInEditOrCameraMode) {
            menu?.getItem(0)?.isVisible = false
            menu?.getItem(1)?.isVisible = false
        } else {
            menu?.getItem(0)?.isVisible = true
            menu?.getItem(1)?.isVisible = true
        }
        return true
    }

    /**
     * Renders the drawing, which also writes the thumbnail to disk, and sends it as an attachment
     * through a chooser, with an HTML subject and body. Without storage permission it only asks
     * for it; onRequestPermissionsResult calls this method again once it is granted.
     */
    private fun sendAsEmail() {
        _currentDiagram?.let {
            val subject = getString(R.string.share_diagram_subject)

            val headlineHeadSheet = getString(R.string.head_sheet_diagram)
            val message = getString(R.string.view_attached_copy_of_diagram)
            val html = "<h2>$headlineHeadSheet</h2><h3>$message</h3>"
            // The flag-taking fromHtml exists from API 24 on; older devices use the
            // single-argument form.
            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(html)
            }

            val bitmap = renderDrawingThumbnail()
            if (bitmap != null && _currentDiagram != null) {
                try {
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, spanned)

                    if (ContextCompat.checkSelfPermission(this@DiagramEditorScreen, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        // From API 29 the picture goes into the shared Pictures collection through
                        // a MediaStore insert with a relative path and a random UUID name. Older
                        // devices use the legacy insertImage call.
                        if (Build.VERSION.SDK_INT > 28) {
                            val contentResolver = contentResolver
                            val contentValues = ContentValues()
                            val imageName = UUID.randomUUID().toString()

                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName)
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)

                            val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                            val fos = imageUri?.let { contentResolver.openOutputStream(it) }

                            // If the insert fails, an alert is shown and the chooser below still
                            // opens with text only.
                            if (imageUri != null) {
                                // PNG is lossless, so the quality value 100 has no effect on the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                                sharingIntent.type = "text/html"
                                fos?.close()
                            } else {
                                this@DiagramEditorScreen.showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.couldnt_upload_image_to_email))
                            }
                        } else {
                            // The legacy call stores the bitmap under the diagram's title plus
                            // ".jpg" and returns the new content URI as a string, or null on
                            // failure.
                            val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, it.title + ".jpg", null)
                            if (path != null)
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                            else
                                this@DiagramEditorScreen.showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.couldnt_upload_image_to_email))
                        }

                        sharingIntent.type = "text/html"
                        startActivity(Intent.createChooser(sharingIntent, "Send activity email"))
                    } else
                        ActivityCompat.requestPermissions(this@DiagramEditorScreen, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                } catch (ex: ActivityNotFoundException) {
                    showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.add_email_account_to_device))
                } catch (ex: IOException) {
                    showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.couldnt_upload_image_to_email))
                }
            }
        }
    }

    /**
     * The result code and intent data are not read. The chosen diagram is fetched from
     * ProjectController, and the head-sheet drawable and scalp-point JSON are looked up by name
     * from the diagram's section with getIdentifier.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result of the diagram list opened by segueToDiagramSheetTOC.
        if(requestCode == REQUEST_CODE_DIAGRAM_SELECTED) {
            val diagram = ProjectController.getDiagram(this)
            if(diagram != null) {
                _currentDiagram = diagram
                val headSheetName = ProjectController.getHeadSheetImageFromSection(diagram.section, true)
                val imageName = resources.getIdentifier(headSheetName, "drawable", packageName)
                val scalpJsonResourceName = ProjectController.getScalpPointFromSection(diagram.section)
                val scalpJsonArrayFile = resources.getIdentifier(scalpJsonResourceName, "raw", packageName)
                val inputStream: InputStream = resources.openRawResource(scalpJsonArrayFile)
                val jsonString: String = inputStream.bufferedReader().use { it.readText() }
                // historyIndex splits the stored points. For example, an index of 3 with 5 points
                // draws points 0 to 2 and puts 3 and 4 in the undo history. An index of 0 puts all
                // points in undo, and an index past the end draws them all.
                val drawHistoryStartPoint = diagram.historyIndex
                val drawHistory: ArrayList<PointData> = arrayListOf()
                val undoDrawHistory: ArrayList<PointData> = arrayListOf()

                // Points before the history index are drawn, the rest go to the undo history
                for(i in diagram.pointData.indices) {
                    if(i < drawHistoryStartPoint)
                        drawHistory.add(diagram.pointData[i])
                    else
                        undoDrawHistory.add(diagram.pointData[i])
                }

                findViewById<DrawView>(R.id.diagramEditorDrawView).setHeadSheetImageID(imageName)
                findViewById<DrawView>(R.id.diagramEditorDrawView).setScalpPoints(JSONArray(jsonString))
                findViewById<DrawView>(R.id.diagramEditorDrawView).setUndoDrawHistory(undoDrawHistory)

                // A background saved by the camera callback is loaded here. Loading passes false,
                // while the camera and undo paths pass true.
                val bitmap = checkDiskForImageBitmap(diagram.guid + "_background")
                if(bitmap != null) {
                    findViewById<DrawView>(R.id.diagramEditorDrawView).setBackgroundImage(bitmap, false)
                } else {
                    findViewById<DrawView>(R.id.diagramEditorDrawView).setBackgroundImage(null, false)
                }

                // The draw history is handed over only after the draw view has been laid out; the
                // listener then removes itself, so this happens once per chosen diagram.
                findViewById<DrawView>(R.id.diagramEditorDrawView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        findViewById<DrawView>(R.id.diagramEditorDrawView).setDrawHistory(drawHistory)
                        findViewById<DrawView>(R.id.diagramEditorDrawView).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
    }

    /**
     * Draws the DrawView onto a white ARGB bitmap of the view's size. Thumbnail rendering is
     * turned on only around the draw call. The bitmap is saved under the diagram's guid and
     * returned; with no diagram the result is null and nothing is written.
     */
    private fun renderDrawingThumbnail(): Bitmap? {
        _currentDiagram?.let {
            val bitmap = Bitmap.createBitmap(findViewById<DrawView>(R.id.diagramEditorDrawView).width, findViewById<DrawView>(R.id.diagramEditorDrawView).height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val background = ResourcesCompat.getColor(resources, R.color.white, null)

            canvas.drawColor(background)
            findViewById<DrawView>(R.id.diagramEditorDrawView).setIsRenderingThumbnail(true)
            findViewById<DrawView>(R.id.diagramEditorDrawView).draw(canvas)
            findViewById<DrawView>(R.id.diagramEditorDrawView).setIsRenderingThumbnail(false)

            val guid = it.guid
            writeImageToDisk(guid, bitmap)
            return bitmap
        }
        return null
    }

    /**
     * Both histories go to ProjectController with the screen width in pixels, so this reads
     * whatever the DrawView currently holds.
     */
    private fun saveDiagram() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width: Int = displayMetrics.widthPixels

        ProjectController.saveDiagramInformation(this, findViewById<DrawView>(R.id.diagramEditorDrawView)._drawHistory, findViewById<DrawView>(R.id.diagramEditorDrawView)._undoDrawHistory, width)
    }

    /**
     * The last zoom sent to the DrawView; it starts at 1.
     */
    private var _lastZoom: Float = 1f
    private fun segueToDiagramSheetTOC() {
        // Cleared so menu taps are ignored until onResume runs again.
        _canSegue = false
        // The request code is matched in onActivityResult.
        startActivityForResult(Intent(this, DiagramSheetsTOC::class.java), REQUEST_CODE_DIAGRAM_SELECTED)
    }

    /**
     * Sets the shared flags first, so clicks, menus and drawing are blocked or released before the
     * views change. On entry the camera goes in at child index 0, behind the frame's other
     * children, then opens, the camera fragment is shown and the background is cleared. On exit
     * the camera closes and is removed; removeView does nothing if the camera is not attached.
     */
    internal fun enableCameraMode(isInCameraMode: Boolean) {
        DiagramEditorStackPropertyController.isInEditOrCameraMode = isInCameraMode
        DiagramEditorStackPropertyController.allowDrawing = !isInCameraMode
        dimNonEssentialViews(isInCameraMode)

        if(isInCameraMode) {
            findViewById<FrameLayout>(R.id.diagramEditorDrawViewBackground).addView(_cameraView, 0)
            _cameraView.open()
            buildFragment(DiagramEditorFragmentType.CAMERA_SNAP_FRAGMENT)
            findViewById<DrawView>(R.id.diagramEditorDrawView).setBackgroundImage(null, true)
        } else {
            _cameraView.close()
            findViewById<FrameLayout>(R.id.diagramEditorDrawViewBackground).removeView(_cameraView)
            buildFragment(DiagramEditorFragmentType.TOOLS_SNAP_FRAGMENT)
        }
    }

    /**
     * The edit fragment is built even when leaving edit mode. applyDrawEdit then replaces it with
     * the tools fragment.
     */
    private fun enableEditMode(isInEditMode: Boolean) {
        DiagramEditorStackPropertyController.isInEditOrCameraMode = isInEditMode
        DiagramEditorStackPropertyController.allowDrawing = !isInEditMode
        dimNonEssentialViews(isInEditMode)
        buildFragment(DiagramEditorFragmentType.EDIT_MODE_FRAGMENT)
    }

    /**
     * When enabled, the button bar and drawing background turn light medium gray and the three
     * buttons are marked selected. When disabled they go back to light gray and white. Refreshing
     * the menu lets onPrepareOptionsMenu hide or show its items.
     */
    private fun dimNonEssentialViews(isEnabled: Boolean) {
        val dimColor = if (isEnabled) ResourcesCompat.getColor(resources, R.color.lightMediumGray, null) else ResourcesCompat.getColor(resources, R.color.lightGray, null)
        findViewById<LinearLayout>(R.id.diagramEditorUndoRedoSnapConstraintLayout).setBackgroundColor(dimColor)

        findViewById<ImageButton>(R.id.diagramEditorUndoButton).isSelected = isEnabled
        findViewById<ImageButton>(R.id.diagramEditorRedoButton).isSelected = isEnabled
        findViewById<ImageButton>(R.id.diagramEditorSnapControlPointsButton).isSelected = isEnabled

        val backgroundColor = if (isEnabled) ResourcesCompat.getColor(resources, R.color.lightMediumGray, null) else ResourcesCompat.getColor(resources, R.color.white, null)
        findViewById<FrameLayout>(R.id.diagramEditorDrawViewBackground).setBackgroundColor(backgroundColor)

        invalidateOptionsMenu()
    }

    /**
     * The picture arrives in the camera listener's onPictureTaken.
     */
    override fun cameraButtonPressed() {
        _cameraView.takePictureSnapshot()
    }

    /**
     * The fragment's integer zoom is scaled down by 8. For example, 4 gives 0.5 and 8 gives 1.0.
     */
    override fun zoomChanged(zoom: Int) {
        _cameraView.zoom = zoom / 8f
    }

    override fun editSelectedLine() {
        // Like the tool and gradient callbacks below, this is ignored while a touch is in progress
        // on the DrawView.
        if(DiagramEditorStackPropertyController.isDrawViewTouching)
            return

        findViewById<DrawView>(R.id.diagramEditorDrawView).editCurrentlySelectedTool()
    }

    override fun applyDrawEdit() {
        enableEditMode(false)
        findViewById<DrawView>(R.id.diagramEditorDrawView).applyEditSelection()
        findViewById<DrawView>(R.id.diagramEditorDrawView).hideSelectors()
        buildFragment(DiagramEditorFragmentType.TOOLS_SNAP_FRAGMENT)
    }

    override fun drawToolSelected() {
        if(DiagramEditorStackPropertyController.isDrawViewTouching)
            return
        findViewById<DrawView>(R.id.diagramEditorDrawView).applyDrawToolSelection()
    }
    override fun gradientColorChanged() {
        if(DiagramEditorStackPropertyController.isDrawViewTouching)
            return
        findViewById<DrawView>(R.id.diagramEditorDrawView).applyDrawToolSelection()
    }

    /**
     * The theme wrapper styles the popup; gravity 0 means no gravity. Editing enters edit mode,
     * and deleting removes the line at the index the DrawView passed in.
     */
    override fun goEditLine(imageView: ImageView, index: Int) {

        val wrapper = ContextThemeWrapper(this, R.style.go_edit_line_theme)
        val popup = PopupMenu(wrapper, imageView, 0)
        popup.inflate(R.menu.go_edit_line_menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_edit_line -> {
                        enableEditMode(true)
                    }
                    R.id.action_delete_line -> {
                        findViewById<DrawView>(R.id.diagramEditorDrawView).removeLine(index)
                    }
                }
                return true
            }
        })
        popup.show()
    }

    override fun goEditShape(imageView: ImageView, index: Int) {
        val wrapper = ContextThemeWrapper(this, R.style.go_edit_line_theme)
        val popup = PopupMenu(wrapper, imageView, 0)
        popup.inflate(R.menu.go_edit_shape_menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                 when (item.itemId) {
                    // Deleting a point acts on the DrawView's current selection, not on the index;
                    // only shape deletion uses the index.
                    R.id.action_delete_point -> findViewById<DrawView>(R.id.diagramEditorDrawView).removeSelectedShapePoint()
                    R.id.action_delete_shape -> findViewById<DrawView>(R.id.diagramEditorDrawView).removeShape(index)
                }
                return true
            }
        })
        popup.show()
    }

    override fun showCancelAlertWithTitle(title: String, andMessage: String) {
        showDismissAlertWith(title, andMessage)
    }

    /**
     * A touch on a selection brings back the tools fragment in place of the current one.
     */
    override fun didTouchSelectionOnDrawView() {
        buildFragment(DiagramEditorFragmentType.TOOLS_SNAP_FRAGMENT)
    }

    ////////////////////////permissions

    private fun checkCameraPermissions() {
        // The permission is checked first; camera mode starts here only when it is already
        // granted.
        try {
            val permission = ActivityCompat.checkSelfPermission(this@DiagramEditorScreen, Manifest.permission.CAMERA)
            if (permission != PackageManager.PERMISSION_GRANTED)
                // This request code enables camera mode from onRequestPermissionsResult once the
                // permission is granted.
                ActivityCompat.requestPermissions(this@DiagramEditorScreen, arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_REQUEST_CAMERA)
            else
                enableCameraMode(true)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * The camera permission and the storage permission used for sharing. An empty result array
     * counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Each request asks for a single permission, so only the first result is checked. A grant
        // resumes the action that asked for it, and a denial shows an explanation.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                enableCameraMode(true)
            else
                showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.explanation_for_request_permission_CAMERA))
        } else if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                sendAsEmail()
            else
                showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.explanation_for_request_permission_DIAGRAM_SHARE))
        }
    }

    override fun gradientChanged() {
        // A gradient change from the fragment is passed straight to the DrawView.
        findViewById<DrawView>(R.id.diagramEditorDrawView).gradientColorChanged()
    }


    override fun onSliderMoved(angle: Float) {
        // The new angle is stored in the shared controller before the DrawView is told it changed.
        DiagramEditorStackPropertyController.gradientAngle = angle

        findViewById<DrawView>(R.id.diagramEditorDrawView).gradientAngleChanged()
    }
    /**
     * Other slider events are ignored.
     */
    override fun onSliderEvent(event: Int) {}
}
