package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.otaliastudios.zoom.ZoomLayout
import com.dalrelix.talrorex.colorsystemandroid.misc.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import com.dalrelix.talrorex.colorsystemandroid.misc.SCALE_FACTOR_FOR_PDF
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWith
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ActivitiesController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ChaptersController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.PDFController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.ProjectActivity
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import edu.talrorex.colorsystem.R
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import org.jetbrains.anko.windowManager

class PDFRendererFragment : Fragment(), View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private lateinit var _photoView: ImageView

    private lateinit var _fileDescriptor: ParcelFileDescriptor
    private lateinit var _pdfRenderer: PdfRenderer
    private lateinit var _currentPage: PdfRenderer.Page
    private val _stateCurrentPageIndex = "current_page_index"
    private val _initialPageIndex = 15 // 何ページめから始まるか
    private var _pageIndex = _initialPageIndex
    private var _minZoom = 1.toFloat()

    // IN OUT
    interface PdfRendererFragmentInterface {
        fun enableActivityButton(enabled: Boolean)
        fun renderActivityPopUp(page: Int, index: Int)
        fun displayVideoPlayerWith(fileName: String)
        fun renderGlossaryPopUp(word: String, frame: ViewGroup.LayoutParams)
        fun enableNextPreviousButtons(currentPage: Int, totalPages: Int)
        fun makeCollectionNamed(name: String)
        fun reDownloadPDFDueToPDFRenderError()
    }
    private var _listener: PdfRendererFragmentInterface? = null  // only temporarily nullable

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PdfRendererFragmentInterface) {
            _listener = context
        } else {
            throw RuntimeException("$context must implement pdfRendererFragmentInterface")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pdfrenderer, container, false)
        // Posted so that view.width and view.height are measured before the zoom limits are
        // derived from them. Read earlier, they would still be zero.
        view.post {
            _minZoom = 1.0.toFloat()

            if (resources.getBoolean(R.bool.isTablet)) {
                view.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).setMinZoom(_minZoom, 0)

                view.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).setMaxZoom(_minZoom * 4, 0)
            } else {
                // Fit the page width to the screen
                _minZoom = view.width * 1.2941f / view.height
                view.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).setMinZoom(_minZoom, 0)
                view.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).setMaxZoom(_minZoom * 3, 0)
            }

            // Runs inside the post because addInputLayer copies _photoView's measured size onto
            // the input container.
            addInputLayer()
            view.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).moveTo(_minZoom, 0.0f, 0.0f, false)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (context == null) {
            return
        }

        _photoView = view.findViewById<ImageView>(R.id.pdfFragmentImageView)

        // Falls back to _initialPageIndex when there is no saved state, or when the saved bundle
        // has no entry.
        _pageIndex = if (savedInstanceState != null) { savedInstanceState.getInt(_stateCurrentPageIndex, _initialPageIndex) } else { _initialPageIndex }
        val bundle = arguments
        if (bundle != null) {
            // The "_pageNumber" argument is one-based and wins over any saved state. A missing key
            // gives 1, which opens index 0.
            _pageIndex = bundle.getInt("_pageNumber", 1) - 1
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // If the PDF cannot be opened or rendered, the host is asked to download it again.
            openRenderer(activity)
            renderPage(_pageIndex)
        } catch (e: IOException) {
            print("UH OH, Error rendering the PDF " + e.localizedMessage)
            _listener?.reDownloadPDFDueToPDFRenderError()
        }
    }

    override fun onStop() {
        // clears focus so when user returns to TextField and dismissed it the page will not scroll
        activity?.currentFocus?.clearFocus()
        // Persists the typed inputs whenever the fragment leaves the screen.
        savePageDataToLocal()
        super.onStop()
    }

    override fun onDestroy() {
        try {
            closeRenderer()
        } catch (e: IOException) {
            print(e.toString())
        }

        super.onDestroy()
    }

    // Save the current index in case we need to recreate the fragment.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the zero-based index of the page last opened.
        // _pageIndex follows the shown page and is set even when opening the PDF failed.
        outState.putInt(_stateCurrentPageIndex, _pageIndex)
    }

    @Throws(IOException::class)
    private fun openRenderer(context: Context?) {
        if (context == null) {
            return
        }

        val file = PDFController.getPDFFile(context)

        // The asset is copied only on first run. After that, the existing file is reused as is.
        if (!file.exists()) {
            // Copy the PDF from the assets directory
            val asset = context.assets.open(getString(R.string.pdf_file_name))
            val output = FileOutputStream(file)
            val buffer = ByteArray(1024)
            var size: Int

            // read the source file bytes in sequence, to the buffer,
            // then write all bytes present in buffer to output stream
            size = asset.read(buffer)
            while (size != -1) {
                output.write(buffer, 0, size)
                size = asset.read(buffer)
            }

            asset.close()
            output.close()
        }

        // Opened in the order descriptor, renderer, page. closeRenderer releases them in reverse;
        // those of an earlier onStart are released first.
        closeRenderer()
        _fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        _pdfRenderer = PdfRenderer(_fileDescriptor)
        _currentPage = _pdfRenderer.openPage(_pageIndex)

        Log.d("devTag", "this")
    }

    @Throws(IOException::class)
    private fun closeRenderer() {
        // Each close is guarded because openRenderer can return early or throw before every field
        // is set.
        if (this::_currentPage.isInitialized) {
            _currentPage.close()
        }
        if (this::_pdfRenderer.isInitialized) {
            _pdfRenderer.close()
        }
        if (this::_fileDescriptor.isInitialized) {
            _fileDescriptor.close()
        }
    }

    private fun renderPage(index: Int) {
        // Indexes at or past the page count are ignored, and the current page stays shown.
        if (_pdfRenderer.pageCount <= index) {
            return
        }

        // Save the inputs of the page being left
        savePageDataToLocal()

        // PdfRenderer allows only one open page at a time, so the old page is closed before the
        // next is opened.
        _currentPage.close()
        _currentPage = _pdfRenderer.openPage(index)

        // Renders at twice the page's point size. A 612 x 792 page becomes 1224 x 1584 pixels,
        // about 7.8 MB at 4 bytes per pixel.
        val bitmap = Bitmap.createBitmap(_currentPage.width * SCALE_FACTOR_FOR_PDF, _currentPage.height * SCALE_FACTOR_FOR_PDF, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The renderer draws onto the existing bitmap content, so it is filled white first.
        // Otherwise transparent areas would show through.
        canvas.drawColor(Color.WHITE)
        _currentPage.render(bitmap, null,null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        _photoView.setImageBitmap(bitmap)
        // Set before updateUi, so the "current page" lookups that follow see the new page.
        ActivitiesController.setCurrentPage(getCuttingSystemJSONPageNumber())
        updateUi()

        if (context == null) {
            return
        }
        val seatTime = SeatTime(context!!)
        seatTime.logAction("PDFRendererFragment.kt renderPage(index)", "read page ${(_currentPage.index + 1)}")
    }

    private fun updateUi() {

        if (context == null) {
            return
        }

        // currentPage と PageCount を吐く
        val index = _currentPage.index
        val pageCount = _pdfRenderer.pageCount
        // Keeps _pageIndex in step with the shown page, so a restart in onStart reopens this same
        // page.
        _pageIndex = index

        // ActivityボタンのUI操作
        val activities = ActivitiesController.findActivitiesForCurrentPage(context!!)
        if (activities == null || activities.isEmpty()) {
            // There are no activities for this page
            _listener?.enableActivityButton(false)
        } else {
            var activitiesCount = 0
            for (pageActivity in activities) {
                // Activities titled "Glossary Words" do not count, so a page with only glossary
                // entries keeps the activity button disabled.
                if (pageActivity.title != "Glossary Words") {
                    activitiesCount += 1
                }
            }
            if (activitiesCount > 0) {
                // This page has at least one page activity associated with it
                _listener?.enableActivityButton(true)
            } else {
                // There are no activities for this page
                _listener?.enableActivityButton(false)
            }
        }

        _listener?.enableNextPreviousButtons(index, pageCount)

        // Rebuilds the input overlay for the newly shown page.
        addInputLayer()

        // Remember the last viewed page
        val sharedPreferences = context!!.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Stored as the lookup page number, which is index + 1, not the display number.
        editor.putInt(context!!.getString(R.string.last_viewed_color_book_page), getCuttingSystemJSONPageNumber())
        editor.apply()

        val pageNumber = getCorrectDisplayPageNumber()

        (activity as AppCompatActivity).supportActionBar?.subtitle = pageNumber.toString()

        // Reset the zoom layout to the minimum zoom at the origin
        view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).moveTo(_minZoom, 0.0f, 0.0f,  false)

    }

    private fun addInputLayer() {
        if (context == null) {
            return
        }

        // Make a layer over the Image view
        view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).removeAllViews()

        // Make the FrameLayout cover the same size as the parent ImageView
        val layoutParams = view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).layoutParams
        layoutParams.height = _photoView.height
        layoutParams.width = _photoView.width
        view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).layoutParams = layoutParams
        
        // Adds the inlinetext, textarea, and button views
        ActivitiesController.buildActivityInputs(context!!, this, view!!.findViewById(R.id.pdfRendererFragmentInputViewContainer), getCuttingSystemJSONPageNumber())

        // Make sure that our touch catching view will be on top of all the other views just in case multiple view get stacked
        view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).bringToFront()
    }

    // Sends the page's activity inputs as an email, with an image of the page attached
    public fun sendProjectActivityAsEmail() {

        savePageDataToLocal()


        if (context == null || activity == null) {

            return
        }

        val seatTime = SeatTime(context!!)
        seatTime.logAction("PDFRendererFragment.kt sendProjectActivityAsEmail()", "writing an email")

        val pageNumber = getCuttingSystemJSONPageNumber()
        val correctPageNumber = getCorrectDisplayPageNumber()

        val activities = ActivitiesController.findActivitiesForCurrentPage(context!!) ?: return

        val section = ChaptersController.fetchSectionForPage(context!!, pageNumber) ?: return

        // Subject title
        val page = getString(R.string.page)
        val theColorBook = getString(R.string.theColorBook)
        val subject = "${section.title} - $page $correctPageNumber - $theColorBook"

        // Body HTML string
        var bodyHTML = ""

        // Add activity titles and input descriptions if they exist
        for (activity in activities) {
            if (activity.inputs == null && activity.title != "Glossary Words") {
                continue
            }

            // Add title
            bodyHTML += "<h4>${activity.title}</h4>"

            // Add inputs as bold headings with user responses underneath
            for (input in activity.inputs ?: arrayListOf()) {

                // Only textarea inputs and labelled inlinetext inputs are written into the email
                // body.
                if (input.type != "textarea" && (input.type != "inlinetext" || input.label == null) ) {
                    continue
                }


                // Get the user value and add it to the body of the email
                val userValue = ProjectController.getInputValueFor(context!!, activity.guid, input.id, input.default)

                bodyHTML += "<p>${input.label} = $userValue</p>"
            }
        }

        val viewAttachedCopy = context!!.getString(R.string.view_attached_copy_of_page)
        val activityDetails = context!!.getString(R.string.activity_details)

        // Add some intro information and an ending string
        bodyHTML = "<h2>$theColorBook</h2><h3>$activityDetails</h3>$bodyHTML<br></br><p>----------------------------------</p>" +
                "<p>$viewAttachedCopy $correctPageNumber</p>"

        // The flags overload of fromHtml exists only from API 24. Older devices use the
        // single-argument form.
        val HTML: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(bodyHTML, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(bodyHTML)
        }

        // Try to send the message in an intent chooser
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, HTML)

            // capture photo of page and add it as an attachment to email
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                val bitmap = captureZoomLayoutPageView()
                var uri: Uri? = null

                // Greater than P means API 29 and up. There the image goes through a MediaStore
                // insert under Pictures, named with a random UUID.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // Android 10 and up
                    val imageCollection: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    val resolver = context!!.contentResolver
                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, UUID.randomUUID().toString())
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    val imageUri = resolver.insert(imageCollection, contentValues)
                    if (imageUri != null) {
                        val fos = resolver.openOutputStream(imageUri)
                        // The stream may be null, in which case nothing is written but the URI is
                        // still attached.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        uri = imageUri
                        intent.putExtra(Intent.EXTRA_STREAM, uri)
                        fos?.close()

                    } else {
                        // problems inserting the image into storage
                        if (context !== null) {
                            context!!.showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.couldnt_upload_image_to_email))
                        }
                    }
                } else {
                    // Handle Android versions less than Q
                    val path = MediaStore.Images.Media.insertImage(
                            context!!.contentResolver,
                            bitmap,
                            "${page}_${correctPageNumber}.png",
                            null
                    )

                    if (path != null) {
                        // getting the path to the bitmap
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
                    } else {
                        // problems inserting the image into storage
                        if (context !== null) {
                            context!!.showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.couldnt_upload_image_to_email))
                        }
                    }
                }
            } else {
                // without permission
                // request for permission
                ActivityCompat.requestPermissions(this.activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            }

            // Set after the extras. The type applies to the whole send intent, including any image
            // attachment.
            intent.type = "text/html"
            // Send the intent
            startActivity(Intent.createChooser(intent, "Send activity email"))
        } catch (ex: ActivityNotFoundException) {
            if (context != null) {
                context!!.showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.add_email_account_to_device))
            }
        }
    }

    // Receive a callback from the permission popup
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty result array, for example a cancelled request, is treated as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // retry sending email with permission
                    sendProjectActivityAsEmail()
                } else {
                    if (context !== null) {
                        context!!.showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.explanation_for_request_permission_DIAGRAM_SHARE))
                    }
                }
            }
        }
    }

    // capture zoom layout as a bitmap to add it as email attachment
    private fun captureZoomLayoutPageView(): Bitmap {

        // Uses the zoom engine's content size, not the visible size, so the capture covers the
        // full page at its laid-out scale.
        val totalHeight = view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).engine.contentHeight
        val totalWidth = view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).engine.contentWidth

        val bitmap = Bitmap.createBitmap(totalWidth.toInt(), totalHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val pdfImageView = view!!.findViewById<ImageView>(R.id.pdfFragmentImageView)
        pdfImageView.drawable.draw(canvas)

        // Drawn after the page image, so typed answers appear on top of the page in the
        // attachment.
        view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).draw(canvas)
        return bitmap
    }



    // Save project data after a page activity input FOR the CURRENT PAGE ONLY
    fun savePageDataToLocal() {
        if (context == null) {
            return
        }

        // 前にあった値を全部取得
        val currentActivitiesValues = ProjectController.getActivities(context!!)

        // Add input views that exist as children to the FrameLayout only for current page
        for (i in 0 until view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).childCount) {
            val activityViewGroup = view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).getChildAt(i)

            // Only ActivityViewGroup children carry a guid and an input id; other children are
            // skipped.
            if (activityViewGroup !is ActivityViewGroup) {
                continue
            }

            if (activityViewGroup.getChildAt(0) == null) {
                continue
            }

            val childInput = activityViewGroup.getChildAt(0)
            // Inputs that are not EditText are saved as an empty string.
            val childValue = if (childInput is EditText) {
                childInput.text.toString()
            } else {
                ""
            }



            // Merges into the existing entry for this guid where there is one. Otherwise a new
            // ProjectActivity is created holding just this input.
            if (currentActivitiesValues[activityViewGroup.guid] != null) {
                if (currentActivitiesValues[activityViewGroup.guid]?.values !== null) {
                    currentActivitiesValues[activityViewGroup.guid]?.values!!.set(activityViewGroup.inputID, childValue)
                } else {
                    // incase save() ran on a page with no data yet
                    currentActivitiesValues[activityViewGroup.guid]?.values = mutableMapOf(activityViewGroup.inputID to childValue)
                }
            } else {
                currentActivitiesValues[activityViewGroup.guid] = ProjectActivity(null,mutableMapOf(activityViewGroup.inputID to childValue), mutableMapOf())
            }
        }

        // Commit the activity to shared prefs
        ProjectController.saveActivityValuesFor(context!!, currentActivitiesValues)
    }

    fun previousPage() {
        // Does nothing until a page has been opened.
        if (this::_currentPage.isInitialized) {
            renderPage(_currentPage.index - 1)
        }
    }

    fun nextPage() {
        if (this::_currentPage.isInitialized) {
            renderPage(_currentPage.index + 1)
        }
    }


    // Scrolling logic
    override fun onFocusChange(view: View?, hasFocus: Boolean) {

        if (hasFocus && view != null && context != null) {
            // Only inputs placed directly inside an ActivityViewGroup trigger scrolling.
            if (view.parent !is ActivityViewGroup) {
                return
            }

            val isTablet = resources.getBoolean(R.bool.isTablet)

            // Scroll screen so the view is in the center as horizontally as possible
            val offset = (if (isTablet) { 300 } else { 100 }).toFloat() // toward center
            val targetX = ((view.parent as ActivityViewGroup).x - offset)
            val targetY = ((view.parent as ActivityViewGroup).y - offset)
            this.view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).moveTo(this.view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).zoom, -targetX, -targetY, true)


            // Account for the height of the keyboard/if the scroll view needs to be larger to accomodate the cursor being in the center vertically by adding to the height of the underlying scroll view
            var currentScreenHeight = 1080
            if (activity != null) {
                // top window
                currentScreenHeight = activity!!.window.decorView.height
            }

            val metrics = DisplayMetrics()
            context!!.windowManager.defaultDisplay.getMetrics(metrics)

            // set the bottom margin of the scroll view so that text fields near the bottom get positioned correctly when scrolling up and down
            val layoutParams = this.view!!.findViewById<View>(R.id.pdfRendererFragmentBottomMarginView).layoutParams
            // Divides pixels by density. For example, a 1920 px window at density 3 gives 640, and
            // tablets subtract 300 more.
            layoutParams.height = if (isTablet) {
                (currentScreenHeight / metrics.density).toInt() - 300
            } else {
                (currentScreenHeight / metrics.density).toInt()
            }

            this.view!!.findViewById<View>(R.id.pdfRendererFragmentBottomMarginView).layoutParams = layoutParams
            this.view!!.findViewById<View>(R.id.pdfRendererFragmentBottomMarginView).requestLayout()


            // Make sure nothing was messed with during the delay, it could happen
            if (this.view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).panY != -targetY) {
                Handler().postDelayed(
                        {
                            requireActivity().runOnUiThread {
                                this.view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).moveTo(this.view!!.findViewById<ZoomLayout>(R.id.pdfRendererFragmentZoomLayout).zoom, -targetX, -targetY, true)
                            }
                        },
                        250 // After the keyboard is fully out, try again
                )
            }
        } else if (!hasFocus) {
            // 0 the bottom scroll view margin
            val layoutParams = this.view!!.findViewById<View>(R.id.pdfRendererFragmentBottomMarginView).layoutParams
            // Removing the extra bottom space when focus leaves lets the page return to its normal
            // scroll range.
            layoutParams.height = 0

            this.view!!.findViewById<View>(R.id.pdfRendererFragmentBottomMarginView).layoutParams = layoutParams
        }
    }


    // Be sure to set the activity's EditTexts to onEditorAction.
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> { // Focus on the next EditText
                // Find the current edit text that needs to resign its first responder
                val currentTextField = activity?.currentFocus

                // Get next layout and iterate until the next edit text is found, if there is one left
                val nextParentIndex = view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).indexOfChild(currentTextField?.parent as ActivityViewGroup?) + 1

                for (index in nextParentIndex until view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).childCount) {

                    if (view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).getChildAt(index) !is ActivityViewGroup) {
                        continue
                    }


                    val parentView = view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).getChildAt(index) as ActivityViewGroup?

                    if (parentView != null && parentView.getChildAt(0) is EditText) {
                        val editText = parentView.getChildAt(0) as EditText
                        editText.requestFocus()
                        // The cursor is placed at the end of any existing text.
                        editText.setSelection(editText.text.length)
                        return true
                    }
                }
                // There is no other EditText pass through
                dismissKeyboardAndClearFocus()
                true
            }
            EditorInfo.IME_ACTION_DONE -> { // Dismiss keyboard and clear focus from TextField
                dismissKeyboardAndClearFocus()
                true
            }
            else -> { // Do nothing, the return action wasn't supported
                // Returning false leaves other editor actions to the default handling.
                false
            }
        }
    }

    public fun dismissKeyboardAndClearFocus() {
        hideSoftKeyboard()
        activity?.currentFocus?.clearFocus()
    }

    // Focuses the first empty input and shows the keyboard
    public fun beginActivity() {

        // Cycle through and start the first field
        for (index in 0 until view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).childCount) {
            val activityViewGroup = view!!.findViewById<FrameLayout>(R.id.pdfRendererFragmentInputViewContainer).getChildAt(index) as ActivityViewGroup


            // Any Error thrown while reading the child skips that group.
            val inputView = try {
                activityViewGroup.getChildAt(0)
            } catch (e: Error) {
                continue
            }


            // Only an EditText with empty text is focused, and the loop stops at the first one.
            if (inputView is EditText && inputView.text.toString() == "") {
                // Start the activity by allowing the keyboard to appear with focus on the first input
                inputView.requestFocus()
                showSoftKeyboard()
                break
            }
        }
    }

    fun checkAnswers(guid: String) {
        if (context == null) {
            return
        }

        // We need to check the answers on the current page
        ActivitiesController.addInlineCorrectionMarksForCurrentPage(context!!, guid, view!!.findViewById(R.id.pdfRendererFragmentInputViewContainer))
    }

    fun showAnswers(guid: String) {
        if (context == null) {
            return
        }
        // Shows answers based on the activity guid for the current page
        ActivitiesController.showCorrectAnswers(context!!, guid, view!!.findViewById(R.id.pdfRendererFragmentInputViewContainer))
    }

    fun removeCorrectionViews() {
        ActivitiesController.removeCorrectionViewsFromInputLayer(view!!.findViewById(R.id.pdfRendererFragmentInputViewContainer))
    }

    // Soft keyboard Toggles
    private fun showSoftKeyboard() {
        val activity = this.activity ?: return

        // Both keyboard toggles need a focused view; without one they do nothing.
        if (activity.currentFocus != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    private fun hideSoftKeyboard() {
        val activity = this.activity ?: return

        if (activity.currentFocus != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.currentFocus?.getWindowToken(), 0)
        }
    }

    private fun getCorrectDisplayPageNumber(): Int {
        // Maps the zero-based renderer index to the printed page number, which runs two behind.
        // For example, index 15 shows as page 14 in the subtitle and the email.
        return (_currentPage.index) - 1
    }

    private fun getCuttingSystemJSONPageNumber(): Int {
        // Maps the zero-based renderer index to the page number used by the activity, chapter and
        // project lookups, one ahead. For example, index 15 becomes 16.
        return (_currentPage.index) + 1
    }

    // SHOW OTHER VIEWS
     fun playVideo(file: String) {
        _listener?.displayVideoPlayerWith(file)
    }

     fun renderActivityPopUp(index: Int) {
        _listener?.renderActivityPopUp(getCuttingSystemJSONPageNumber(), index)
    }

     fun renderGlossaryPopUp(term: String, layoutParams: ViewGroup.LayoutParams) {
        _listener?.renderGlossaryPopUp(term, layoutParams)
    }

    public fun makeCollectionNamed(name: String) {
        _listener?.makeCollectionNamed(name)
    }
}
