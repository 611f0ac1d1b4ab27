/*
 * Shows a small single-field activity, styled as a dialog, that asks for a name. Depending on the
 * NewTitleUseCase in the intent extras, it creates a collection or renames a collection or diagram
 * through ProjectController. onCreate reads the use case and relabels the UI. onAttachedToWindow
 * pins the window near the top at a height-dependent offset stored in _originY, and onTouchEvent
 * uses that offset to detect taps outside the dialog. Back presses and outside taps share
 * handleFinish, which may report a dismissal result before finishing.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dalrelix.talrorex.colorsystemandroid.misc.NewTitleUseCase
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_CREATE_COLLECTION
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController

import edu.talrorex.colorsystem.R

class NewTitleDialog : AppCompatActivity(), View.OnClickListener {

    /**
     * Read from the isDataSetEmpty extra; it only decides whether a dismissal in create mode
     * reports dismissedWithNoData.
     */
    private var _isDataSetEmpty: Boolean = false
    /**
     * Stays USE_CASE_NULL unless the extras hold a NewTitleUseCase, and in that case onCreate
     * throws.
     */
    private var _newTitleUseCase : NewTitleUseCase = NewTitleUseCase.USE_CASE_NULL
    /**
     * onTouchEvent compares touches against this value, so it has to match the y offset actually
     * applied to the window.
     */
    private var _originY : Int = 300 //default placement until originY has been calculated


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_title_dialog)
        // Focus has to be set before showSoftKeyboard, which does nothing while currentFocus is
        // null.
        findViewById<EditText>(R.id.newTitleDialogNameEditText).requestFocus()

        showSoftKeyboard()

        val _intent = intent
        val bundle = _intent.extras

        if (bundle != null) {
            _isDataSetEmpty = bundle.getBoolean("isDataSetEmpty", false)


            // A missing or wrongly typed extra leaves the use case at USE_CASE_NULL.
            if(bundle.getSerializable("newTitleUseCase") != null && bundle.getSerializable("newTitleUseCase") is NewTitleUseCase) {
                _newTitleUseCase = bundle.getSerializable("newTitleUseCase") as NewTitleUseCase
            }
        }


        // Stops here because every later branch depends on the use case: with USE_CASE_NULL, back
        // would not finish the activity and the button would do nothing.
        if(_newTitleUseCase == NewTitleUseCase.USE_CASE_NULL)
        {
            //Please provide a NewTitleUseCase to the intent
            throw RuntimeException("You need to pass a NewTitleUseCase to the NewTitleDialog and handle the use case")
        }

        // Has to follow reading the extras, because the labels are chosen from _newTitleUseCase.
        updateUIBasedOnUseCase()

        findViewById<Button>(R.id.newTitleDialogCreateButton).setOnClickListener(this)
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        val window: Window = this.window
        val decorView: View = window.decorView
        // Gravity TOP makes layoutParams.y an offset from the top of the screen rather than from
        // the center.
        val layoutParams = decorView.layoutParams as WindowManager.LayoutParams
        layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL

        //Getting display dimensions
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val heightInPixels = displayMetrics.heightPixels
        // Converts to dp so the ratio table works across densities; for example, 2000 px at
        // scaledDensity 2.5 gives 800 dp.
        val heightInDp = heightInPixels / displayMetrics.scaledDensity
        var bestRatio = 0.0 //best known ratio

        // A height on a boundary falls into the earlier branch, so exactly 650 dp gets 0.6, and
        // any height of 1100 dp or more ends at 0.48.
        if(heightInDp >= 0.0 && heightInDp <= 650.0)
            bestRatio = 0.6
        else if(heightInDp >= 650.0 && heightInDp <= 850.0)
            bestRatio = 0.55
        else if(heightInDp >= 850.0 && heightInDp <= 1100.0)
            bestRatio = 0.53
        else if(heightInDp >= 1100.0 && heightInDp < 1300.0)
            bestRatio = 0.48
        else if(heightInDp == 1300.0f) //1300dp exactly
            bestRatio = 0.48
        else
            bestRatio = 0.48


        // Centers a band of bestRatio times the screen height and places the window at its top:
        // 2000 px with ratio 0.55 gives (2000 - 1100) / 2 = 450.
        _originY = (heightInPixels - (heightInPixels * bestRatio).toInt()) / 2
        layoutParams.y = _originY
        // The changed params only take effect once they are pushed back to the window manager.
        windowManager.updateViewLayout(decorView, layoutParams)
    }

    override fun onPause() {
        super.onPause()

        // Closes the keyboard that onCreate forced open, so it does not stay up after the dialog
        // leaves.
        hideSoftKeyboard()
    }

    override fun onBackPressed()
    {
        // Without the super call, back is handled only by handleFinish, which lets the create case
        // set its result first.
        handleFinish()
    }

    override fun onTouchEvent(event: MotionEvent) : Boolean
    {
        // If event occurred outside popup window
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val widthPixels = displayMetrics.widthPixels
        val dialogLayoutWidth = findViewById<LinearLayout>(R.id.newTitleDialogLinearLayout).width
        // Treats the dialog as horizontally centered, matching the CENTER_HORIZONTAL gravity; a
        // 1080 px screen with an 800 px dialog gives 140.
        val x = (widthPixels - dialogLayoutWidth) / 2 //Left edge of the centered dialog

        if (event.action == MotionEvent.ACTION_UP)
        {
            val visibleFrame = Rect()
            window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
            // The top of the visible frame shifts the window's y into the same screen coordinates
            // as rawY.
            val contentViewTop = visibleFrame.top
            val originYHeight = _originY + contentViewTop //_originY is the absolute y location, so this is the height from the top. So in this case this is the height in pixels

            // Any release outside the dialog's rectangle counts as a dismissal; the rectangle runs
            // from x to x plus its width and from originYHeight to that plus its height.
            if (event.rawX < x || event.rawX > x + findViewById<LinearLayout>(R.id.newTitleDialogLinearLayout).width || event.rawY > originYHeight + findViewById<LinearLayout>(R.id.newTitleDialogLinearLayout).height || event.rawY < originYHeight)
            {
                handleFinish()
            }
        }
        // Every event is reported as consumed, including those inside the dialog.
        return true
    }

    private fun handleFinish()
    {
        // Only the create case may set a result here; every other use case just finishes.
        when(_newTitleUseCase) {
            NewTitleUseCase.USE_CASE_NULL -> {
            }
            NewTitleUseCase.USE_CASE_CREATE_NEW_COLLECTION -> {
                // Only when creating into an empty data set does the caller get
                // REQUEST_CODE_CREATE_COLLECTION with dismissedWithNoData, so it can tell that the
                // user backed out and nothing exists.
                if (_isDataSetEmpty) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("dismissedWithNoData", true)
                    setResult(REQUEST_CODE_CREATE_COLLECTION, returnIntent)
                }
                finish()
            }
            else -> {
                finish()
            }
        }
    }

    override fun onClick(v: View) {

        if (v == findViewById<Button>(R.id.newTitleDialogCreateButton)) {

            when (_newTitleUseCase) {
                NewTitleUseCase.USE_CASE_CREATE_NEW_COLLECTION ->
                {
                    val name = findViewById<EditText>(R.id.newTitleDialogNameEditText).text.toString()
                    // No check on the text happens here, so an empty name is passed on as is.
                    ProjectController.createNewCollection(this, name)
                    val returnIntent = Intent()
                    returnIntent.putExtra("collectionCreated", true)
                    // Uses the same result code as the dismiss path. Callers must look at the
                    // extras, collectionCreated or dismissedWithNoData, to tell the two outcomes
                    // apart.
                    setResult(REQUEST_CODE_CREATE_COLLECTION, returnIntent)

                    finish()
                }
                NewTitleUseCase.USE_CASE_RENAME_COLLECTION ->
                {
                    // The rename cases finish without setting a result, unlike the create case.
                    ProjectController.renameCollection(this,  findViewById<EditText>(R.id.newTitleDialogNameEditText).text.toString())
                    finish()
                }
                NewTitleUseCase.USE_CASE_RENAME_DIALOG ->
                {
                    ProjectController.renameDiagram(this,  findViewById<EditText>(R.id.newTitleDialogNameEditText).text.toString())
                    finish()
                }
                else -> {
                }
            }
        }

    }

    private fun updateUIBasedOnUseCase()
    {
        when(_newTitleUseCase)
        {
            NewTitleUseCase.USE_CASE_CREATE_NEW_COLLECTION -> {
                findViewById<Button>(R.id.newTitleDialogCreateButton).text = getString(R.string.create)
                findViewById<TextView>(R.id.newTitleDialogTitleHintTextView).text = getString(R.string.collectionTitle)
            }
            NewTitleUseCase.USE_CASE_RENAME_COLLECTION -> {
                findViewById<Button>(R.id.newTitleDialogCreateButton).text = getString(R.string.rename)
                findViewById<TextView>(R.id.newTitleDialogTitleHintTextView).text = getString(R.string.rename_collection)
            }
            NewTitleUseCase.USE_CASE_RENAME_DIALOG -> {
                findViewById<Button>(R.id.newTitleDialogCreateButton).text = getString(R.string.rename)
                findViewById<TextView>(R.id.newTitleDialogTitleHintTextView).text = getString(R.string.rename_diagram)
            }
            else -> {
            }
        }
    }

    private fun showSoftKeyboard() {

        // Skipped when no view has focus; onCreate requests focus on the name field just before
        // calling this.
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)
        }
    }

    private fun hideSoftKeyboard()
    {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow((currentFocus?:View(this)).windowToken, 0)
        }

    }


}
