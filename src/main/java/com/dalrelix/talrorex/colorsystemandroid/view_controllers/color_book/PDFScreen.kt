/*
 * Hosts a PDF book viewer. When PDFController reports the download complete, it shows a rendering
 * fragment. Otherwise it walks the user through storage permission and a download-progress
 * fragment until the file is ready. buildFragment makes that choice, and downloadCompleted calls
 * it again after a successful download. The overridden fragment-interface methods toggle buttons
 * and open the activity list, glossary, video and diagram editor screens; the activity list
 * returns through onActivityResult, whose extras drive answer checking on the renderer. The
 * correctionsShown flag keeps the clear-corrections button's visibility in step with the
 * renderer's correction views.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dalrelix.talrorex.colorsystemandroid.misc.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_ACTIVITY_LIST
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWith
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWithCallback
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ActivitiesController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.PDFController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams.DiagramEditorScreen
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.video.VideoPlayer

import edu.talrorex.colorsystem.R

import java.util.Locale

import org.json.JSONObject

class PDFScreen : AppCompatActivity(), View.OnClickListener, PDFRendererFragment.PdfRendererFragmentInterface,
        PDFDownloadProgressFragment.DownloadPDFInterface {

    /**
     * Set when the activity list dialog is launched, so onResume knows to re-enable the activities
     * button once this screen is back in the foreground.
     */
    private var _isActivityPopUpShowing: Boolean = false
    /**
     * Page read from the launching intent's "_pageNumber" extra; it is shown as the action bar
     * subtitle and passed to the renderer in its arguments.
     */
    private var _pageNumber: Int = 0
    /**
     * True while correction marks are displayed; hideRemoveCorrectionMarksButton only hides the
     * button and clears the renderer's correction views when this is set.
     */
    private var correctionsShown = false

    /**
     * Tags used when replacing fragments in pdfScreenPDFContainer; the renderer tag is also how
     * onCreate finds the existing renderer after recreation.
     */
    private val _fragmentPDFRenderer = "pdf_renderer"
    private val _fragmentPDFDownloader = "pdf_downloader"

    /**
     * Replaced by the restored instance in onCreate when the fragment manager still holds one, so
     * later calls reach the fragment actually on screen.
     */
    private var _pdfRenderFragment = PDFRendererFragment()
    private var _pdfDownloadProgressFragment = PDFDownloadProgressFragment()
    /**
     * Checked in onResume to prompt a session when it reports the session ended on close.
     */
    private var seatTime = SeatTime(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets call setOrientation(true) and other devices setOrientation(false), before the
        // layout is set.
        val isTablet = resources.getBoolean(R.bool.isTablet)

        if (isTablet) {
            setOrientation(true)
        } else if (!isTablet) {
            setOrientation(false)
        }

        setContentView(R.layout.activity_pdf_screen)
        title = getString(R.string.theColorBook)

        val pdfScreenPreviousButton = findViewById<Button>(R.id.pdfScreenPreviousButton)
        pdfScreenPreviousButton.setOnClickListener(this)

        val pdfScreenNextButton = findViewById<Button>(R.id.pdfScreenNextButton)
        pdfScreenNextButton.setOnClickListener(this)

        val pdfScreenOpenActivitiesButton = findViewById<ImageButton>(R.id.pdfScreenOpenActivitiesButton)
        pdfScreenOpenActivitiesButton.setOnClickListener(this)

        val pdfScreenClearCorrectionsButton = findViewById<Button>(R.id.pdfScreenClearCorrectionsButton)

        pdfScreenClearCorrectionsButton.setOnClickListener(this)

        // getInt returns 0 when the key is absent, so a launch without the extra opens page 0.
        val extras = intent.extras
        extras?.let {
            _pageNumber = it.getInt("_pageNumber")
        }
        supportActionBar?.subtitle = _pageNumber.toString()

        // On a fresh start the fragment is chosen by download state. After recreation the renderer
        // found by tag is reattached; if none is found, for example because the download fragment
        // was showing, buildFragment decides again.
        if (savedInstanceState == null) {
            buildFragment()
        } else {
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction()
            val savedFragment = fragmentManager.findFragmentByTag(_fragmentPDFRenderer)
            if (savedFragment != null) {
                _pdfRenderFragment = savedFragment as PDFRendererFragment
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.pdfScreenPDFContainer, _pdfRenderFragment, _fragmentPDFRenderer)
                        .commit()
            } else {
                buildFragment()
            }
        }
    }


    override fun onResume() {
        super.onResume()

        // Clearing the flag here means that returning from the activity list dialog re-enables the
        // activities button whether or not the dialog sent a result.
        if (_isActivityPopUpShowing) {
            _isActivityPopUpShowing = false
            enableActivityButton(true)
        }

        // The prompt is shown once and the flag reset, so later resumes don't prompt again.
        if (seatTime.sessionEndedOnClose()) {
            seatTime.promptSession(this, null)
            seatTime.setSessionEndedOnClose(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code renderActivityPopUp launches the activity list dialog with.
        if (requestCode == REQUEST_CODE_ACTIVITY_LIST) {

            // A null result intent leaves the page and the buttons unchanged.
            data?.let {
                val beginActivity = it.getBooleanExtra("beginActivity", false)
                val shareActivity = it.getBooleanExtra("shareActivity", false)
                val checkAnswers = it.getStringExtra("checkAnswers")
                val showLongAnswers = it.getStringExtra("showLongAnswers")
                val markLongAnswersComplete = it.getBooleanExtra("markLongAnswersComplete", false)

                // Begin takes priority over share, and the answer extras are applied only when
                // neither is set; empty strings count as absent. Checking or showing answers
                // reveals the clear button, while markLongAnswersComplete hides it and clears
                // corrections, even when it arrives in the same result.
                if (beginActivity) {
                    _pdfRenderFragment.beginActivity()
                } else if (shareActivity) {
                    _pdfRenderFragment.sendProjectActivityAsEmail()
                } else {
                    if (checkAnswers != null && checkAnswers != "") {
                        showRemoveCorrectionMarksButton()
                        _pdfRenderFragment.checkAnswers(checkAnswers)
                    }

                    if (showLongAnswers != null && showLongAnswers != "") {
                        showRemoveCorrectionMarksButton()
                        _pdfRenderFragment.showAnswers(showLongAnswers)
                    }

                    if (markLongAnswersComplete) {
                        hideRemoveCorrectionMarksButton()
                    }
                }
            }
        }
    }


    /**
     * Only reveals the button; the marks themselves come from the renderer's checkAnswers or
     * showAnswers.
     */
    private fun showRemoveCorrectionMarksButton() {
        correctionsShown = true
        val pdfScreenClearCorrectionsButton = findViewById<Button>(R.id.pdfScreenClearCorrectionsButton)
        pdfScreenClearCorrectionsButton.visibility = View.VISIBLE
    }


    /**
     * A second call does nothing because correctionsShown is already false. It is called on page
     * changes so marks from one page don't stay over the next.
     */
    private fun hideRemoveCorrectionMarksButton() {
        if (correctionsShown) {
            val pdfScreenClearCorrectionsButton = findViewById<Button>(R.id.pdfScreenClearCorrectionsButton)
            pdfScreenClearCorrectionsButton.visibility = View.GONE

            _pdfRenderFragment.removeCorrectionViews()
            correctionsShown = false
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        Log.d("devTag", "this is a test")
    }


    /**
     * Views are matched by identity against the buttons looked up from the layout; any other view
     * falls through with no effect.
     */
    override fun onClick(v: View) {
        val pdfScreenPreviousButton = findViewById<Button>(R.id.pdfScreenPreviousButton)
        val pdfScreenNextButton = findViewById<Button>(R.id.pdfScreenNextButton)
        val pdfScreenOpenActivitiesButton = findViewById<ImageButton>(R.id.pdfScreenOpenActivitiesButton)
        val pdfScreenClearCorrectionsButton = findViewById<Button>(R.id.pdfScreenClearCorrectionsButton)

        when (v) {
            pdfScreenPreviousButton -> {
                _pdfRenderFragment.previousPage()
                hideRemoveCorrectionMarksButton()
            }
            pdfScreenNextButton -> {
                _pdfRenderFragment.nextPage()
                hideRemoveCorrectionMarksButton()
            }
            pdfScreenOpenActivitiesButton -> {
                // Page data is saved before the dialog opens, and the page from
                // ActivitiesController is passed along with index 0.
                _pdfRenderFragment.savePageDataToLocal()
                renderActivityPopUp(ActivitiesController.fetchCurrentPage(), 0)
            }
            pdfScreenClearCorrectionsButton -> hideRemoveCorrectionMarksButton()
        }
    }


    /**
     * Used to disable navigation and activities while the download flow owns the container; the
     * clear-corrections button is not affected.
     */
    private fun enableToolBarButtons(enabled: Boolean) {
        val pdfScreenOpenActivitiesButton = findViewById<ImageButton>(R.id.pdfScreenOpenActivitiesButton)
        pdfScreenOpenActivitiesButton.isEnabled = enabled

        val pdfScreenNextButton = findViewById<Button>(R.id.pdfScreenNextButton)
        pdfScreenNextButton.isEnabled = enabled

        val pdfScreenPreviousButton = findViewById<Button>(R.id.pdfScreenPreviousButton)
        pdfScreenPreviousButton.isEnabled = enabled
    }


    /**
     * With pageCount 5: index 0 disables previous and enables next, and index 4 enables previous
     * and disables next because 4 + 1 < 5 is false. With pageCount 1 both buttons are disabled.
     */
    override fun enableNextPreviousButtons(index: Int, pageCount: Int) {
        val pdfScreenPreviousButton = findViewById<Button>(R.id.pdfScreenPreviousButton)
        pdfScreenPreviousButton.isEnabled = index != 0

        val pdfScreenNextButton = findViewById<Button>(R.id.pdfScreenNextButton)
        pdfScreenNextButton.isEnabled = index + 1 < pageCount
    }


    /**
     * There are three outcomes. A finished download shows the renderer with the page number in its
     * arguments. Writable storage leads to the progress fragment if permission was stored as
     * granted, or to the permission flow otherwise. Without writable storage, only an alert is
     * shown and the container stays empty.
     */
    private fun buildFragment() {
        if (PDFController.isDownloadComplete(this)) {
            val bundle = Bundle().apply {
                putInt("_pageNumber", _pageNumber)
            }
            _pdfRenderFragment.arguments = bundle

            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.pdfScreenPDFContainer, _pdfRenderFragment, _fragmentPDFRenderer)
                    .commit()
        } else if (PDFController.canWriteToExternalHardDrive()) {
            // The toolbar stays disabled until downloadCompleted re-enables it.
            enableToolBarButtons(false)
            val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val hasBeenAskedForPermission = sharedPref.getBoolean(getString(R.string.hasBeenAskedForExternalStoragePermission), false)
            val hasGivenPermission = sharedPref.getBoolean(getString(R.string.hasGivenPermissionForExternalStorage), false)

            // The stored flags only decide whether to skip the permission flow;
            // askForExternalStoragePermission checks the real permission state.
            if (hasBeenAskedForPermission && hasGivenPermission) {
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.pdfScreenPDFContainer, _pdfDownloadProgressFragment, _fragmentPDFDownloader)
                        .commit()
            } else {
                askForExternalStoragePermission()
            }
        } else {
            val title = getString(R.string.uh_oh)
            val message = getString(R.string.no_external_hard_drive)
            showDismissAlertWith(title, message)
        }
    }


    /**
     * If the permission is already granted, the download starts at once and both flags are stored,
     * so later buildFragment calls go straight to the progress fragment. If it is not granted, the
     * first attempt asks the system directly; later attempts show an explanation alert first and
     * make the request from its callback.
     */
    private fun askForExternalStoragePermission() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val hasBeenAskedForPermission = sharedPref.getBoolean(getString(R.string.hasBeenAskedForExternalStoragePermission), false)

            if (!hasBeenAskedForPermission) {
                ActivityCompat.requestPermissions(this, arrayOf(permission), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            } else {
                val title = getString(R.string.uh_oh)
                val message = getString(R.string.explanation_for_request_permission_PDF)
                showDismissAlertWithCallback(title, message, fun() {
                    ActivityCompat.requestPermissions(this, arrayOf(permission), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                })
            }

        } else {
            downloadPDF(overrideFile = true)

            val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putBoolean(getString(R.string.hasBeenAskedForExternalStoragePermission), true)
                putBoolean(getString(R.string.hasGivenPermissionForExternalStorage), true)
                apply()
            }

            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.pdfScreenPDFContainer, _pdfDownloadProgressFragment, _fragmentPDFDownloader)
                    .commit()
        }

    }

    /**
     * The request code is the one passed to requestPermissions in askForExternalStoragePermission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any non-empty result marks the user as asked, so the next attempt shows the explanation
        // alert first. A grant stores the granted flag, starts the download and shows progress. A
        // denial closes the screen. An empty result only logs, and the toolbar stays disabled.
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.isNotEmpty()) {
                    val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    val editor = sharedPref.edit()
                    editor.putBoolean(getString(R.string.hasBeenAskedForExternalStoragePermission), true)
                    editor.apply()

                    // Only the first result is read, since the request asks for a single
                    // permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission to WRITE granted

                        val editor = sharedPref.edit()
                        editor.putBoolean(getString(R.string.hasGivenPermissionForExternalStorage), true)
                        editor.apply()

                        downloadPDF(overrideFile = true)
                        supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.pdfScreenPDFContainer, _pdfDownloadProgressFragment, _fragmentPDFDownloader)
                                .commit()
                    } else { // permission to WRITE denied
                        Log.d("devTag", "User DENIED External Storage Request")
                        finish()
                    }
                } else { // cancelled
                    Log.d("devTag", "User CANCELLED External storage request")
                }
            }
        }
    }


    /**
     * buildFragment now finds the download complete and swaps the renderer into the container.
     */
    override fun downloadCompleted() {
        enableToolBarButtons(true)
        buildFragment()
    }


    /**
     * Deletes the current language's file first so the new download replaces it; does nothing when
     * storage isn't writable.
     */
    override fun reDownloadPDF() {
        if (PDFController.canWriteToExternalHardDrive()) {
            PDFController.deleteCurrentLanguagePDF(this)
            downloadPDF(overrideFile = true)
        }
    }

    /**
     * Removes the other language's file before downloading.
     */
    private fun downloadPDF(overrideFile: Boolean) {
        PDFController.deleteOppositeLanguagePDF(this)
        PDFController.downloadCuttingSystemPDF(overrideFile = overrideFile, context = this, callBack = { callback ->
            // The callback can arrive after the screen is gone; this guard skips the UI updates
            // when the activity is destroyed or finishing.
            if ((!isDestroyed) && (!isFinishing)) {
                // On success, completion is checked again with isDownloadComplete before switching
                // to the renderer. On failure, the progress fragment shows its download button so
                // the user can retry.
                if (callback.didSucceed) {
                    if (PDFController.isDownloadComplete(this)) {
                        downloadCompleted()
                    }
                } else {
                    if (!callback.didSucceed) {
                        _pdfDownloadProgressFragment.showDownloadButton()
                    }
                }
            }
        })
    }

    override fun reDownloadPDFDueToPDFRenderError() {
        if (PDFController.canWriteToExternalHardDrive()) {
            // buildFragment then picks its case from the state left after the current file was
            // deleted.
            reDownloadPDF()
            buildFragment()
        }
    }

    override fun cancelDownload() {
        PDFController.cancelAsyncTask()
    }

    /**
     * The file name reaches VideoPlayer under the "videoFileTag" extra.
     */
    override fun displayVideoPlayerWith(fileName: String) {
        val intent = Intent(this, VideoPlayer::class.java)
        intent.putExtra("videoFileTag", fileName)
        startActivity(intent)
    }

    /**
     * The dialog is sized from the window's decor view: 80% of its width, and 30% of its height on
     * tablets or 65% otherwise. For example, a 1000 x 2000 phone window gives 800 x 1300. Before
     * layout the decor view reports 0 for both.
     */
    override fun renderActivityPopUp(page: Int, index: Int) {
        // The activities button stays disabled until onResume sees this flag.
        _isActivityPopUpShowing = true
        enableActivityButton(false)

        val width = window.decorView.width
        val height = window.decorView.height
        val isTablet = resources.getBoolean(R.bool.isTablet)
        val dialogHeight = ((height * when (isTablet) {
            true -> 0.3
            false -> 0.65
        }).toInt())

        val intent = Intent(this, ActivityListDialog::class.java)
        intent.putExtra("width", ((width * 0.8).toInt()))
        intent.putExtra("height", dialogHeight)
        intent.putExtra("index", index)
        startActivityForResult(intent, REQUEST_CODE_ACTIVITY_LIST)
    }

    /**
     * Definitions come from the raw glossary_lut JSON, which holds "es" and "en" objects. Spanish
     * is used only when the default locale's display language is exactly "español"; any other
     * language uses English. JSONObject.getString throws if the term is missing from the chosen
     * object.
     */
    override fun renderGlossaryPopUp(term: String, layoutParams: ViewGroup.LayoutParams) {
        val dialog = GlossaryDialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        val jsonTxt = resources.openRawResource(R.raw.glossary_lut).bufferedReader().use { it.readText() }
        val language = Locale.getDefault().displayLanguage
        val jsonObj =
                if (language == "español") {
                    JSONObject(jsonTxt).getJSONObject("es")
                } else {
                    JSONObject(jsonTxt).getJSONObject("en")
                }
        val displayTerm = "$term:"
        val definition = jsonObj.getString(term)
        dialog.setContentView(R.layout.dialog_glossary_definition)

        val termTxtView = dialog.findViewById<TextView>(R.id.dialogGlossaryDefinitionTitleTextView)
        val definitionTxtView = dialog.findViewById<TextView>(R.id.dialogGlossaryDefinitionTextView)

        termTxtView.text = displayTerm
        definitionTxtView.text = definition
        dialog.show()
    }

    /**
     * Selects the collection whose title matches, or creates one and selects the last index. Then
     * it opens the diagram editor with CLEAR_TOP and SINGLE_TOP, so an existing editor instance is
     * brought forward instead of stacked.
     */
    override fun makeCollectionNamed(collectionName: String) {
        val collections = ProjectController.getCollections(this)
        var collectionExists = false
        var index = -1

        // If titles repeat, the later match wins, because the loop keeps overwriting index.
        for (collection in collections) {
            if (collection.title == collectionName) {
                collectionExists = true
                index = collections.indexOf(collection)
            }
        }

        if (collectionExists && index > -1) {
            ProjectController.selectCollection(this, index)
        } else {
            ProjectController.createNewCollection(this, collectionName)
            ProjectController.selectCollection(this, collections.lastIndex)
        }

        val intent = Intent(this, DiagramEditorScreen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * The icon switches between the active and inactive drawables along with the enabled state.
     */
    override fun enableActivityButton(enabled: Boolean) {
        findViewById<ImageButton>(R.id.pdfScreenOpenActivitiesButton).isEnabled = enabled

        if (enabled) {
            findViewById<ImageButton>(R.id.pdfScreenOpenActivitiesButton).setImageResource(R.drawable.edit_activity_active)
        } else {
            findViewById<ImageButton>(R.id.pdfScreenOpenActivitiesButton).setImageResource(R.drawable.edit_activity_inactive)
        }
    }
}
