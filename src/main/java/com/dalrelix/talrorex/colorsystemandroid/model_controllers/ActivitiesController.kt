/*
 * Loads the book's activity definitions from a raw JSON resource in the device's language and
 * turns each page's activity inputs into positioned views on a FrameLayout overlay above the
 * rendered PDF page. The parsed dictionary and the current page number live in this singleton and
 * are shared across calls, and every method that reads the dictionary loads it first if it is not
 * yet set. buildActivityInputs sends each input, by its type, to a render method that scales the
 * input's box, restores any saved answer through ProjectController and returns an
 * ActivityViewGroup. The correction methods later look up the current page's activities, find the
 * matching groups in the same overlay by guid, type and input id, and add or reuse a second child
 * view for marks or answer text. removeCorrectionViewsFromInputLayer strips those second children
 * again so the next correction pass starts fresh.
 */
package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import com.google.gson.Gson
import com.dalrelix.talrorex.colorsystemandroid.misc.convertPixelsToDp
import com.dalrelix.talrorex.colorsystemandroid.misc.toBoolean
import com.dalrelix.talrorex.colorsystemandroid.models.ActivitiesJSONDictionary
import com.dalrelix.talrorex.colorsystemandroid.models.Input
import com.dalrelix.talrorex.colorsystemandroid.models.PageActivity
import com.dalrelix.talrorex.colorsystemandroid.models.Section
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book.ActivityViewGroup
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book.PDFRendererFragment
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book.PDFScreen
import edu.talrorex.colorsystem.R
import org.jetbrains.anko.windowManager
import org.json.JSONObject
import java.util.Locale

/**
 * A process-wide singleton, so the loaded dictionary and the page number set by one screen are
 * seen by every later caller until the process ends.
 */
object ActivitiesController {

    /**
     * Page whose activities findActivitiesForCurrentPage returns, and with it the page that the
     * correction methods work on; it starts at 0, which looks up the key "p0".
     */
    private var currentJSONPage = 0
    /**
     * Set at most once, by fetchActivitiesDictionary; readers check isInitialized before touching
     * it.
     */
    private lateinit var _parsedActivityDictionary: ActivitiesJSONDictionary

    /**
     * Returns true when the dictionary is available, loading and parsing it on the first
     * successful call, and false when reading or parsing throws.
     */
    fun fetchActivitiesDictionary(context: Context): Boolean {
        // Once loaded, the resource is never read again, so the language chosen on the first load
        // stays for the life of the process.
        if (::_parsedActivityDictionary.isInitialized) {
            return true
        }
        try {
            val activitiesInputStream = context.resources.openRawResource(R.raw.the_color_system)
            val inputText = activitiesInputStream.bufferedReader().use {it.readText()}

            // Only a display language equal to "español" selects the "es" block; every other
            // value, including other Spanish spellings, falls back to "en".
            val deviceLang = Locale.getDefault().displayLanguage ?: "en"
            val chosenLang: String = when (deviceLang) {
                "español" -> "es"
                else -> "en"
            }

            // The resource's top-level object is keyed by language code; a missing key makes
            // getJSONObject throw, which the catch below turns into a false result.
            val parsedJSONLangObject = JSONObject(inputText).getJSONObject(chosenLang)

            // The language block is turned back into a string so Gson can map it onto
            // ActivitiesJSONDictionary.
            _parsedActivityDictionary = Gson().fromJson(parsedJSONLangObject.toString(), ActivitiesJSONDictionary::class.java)
            return true // success!
        } catch (e: Exception) {
            // Errors are only printed and reported through the false return; the dictionary stays
            // unset, so the next caller will try to load it again.
            print(e)
            print(e.localizedMessage)
            return false // failure...
        }
    }

    /**
     * Callers must set this before addInlineCorrectionMarksForCurrentPage or showCorrectAnswers,
     * because both read activities through currentJSONPage rather than taking a page argument.
     */
    fun setCurrentPage (page: Int) {currentJSONPage = page}

    fun fetchCurrentPage (): Int {return currentJSONPage}

    /**
     * Loads the dictionary if needed and then returns the same shared instance each time.
     */
    fun fetchParsedActivityDictionary(context: Context): ActivitiesJSONDictionary {
        if (!::_parsedActivityDictionary.isInitialized) {
            fetchActivitiesDictionary(context)
        }
        return _parsedActivityDictionary
    }

    /**
     * Returns the activity list stored under the key "p" plus the current page, for example "p12"
     * for page 12, or null when the page has no entry.
     */
    fun findActivitiesForCurrentPage(context: Context): MutableList<PageActivity>? {
        if (!::_parsedActivityDictionary.isInitialized) {fetchActivitiesDictionary(context)}
        var activitiesJson: MutableList<PageActivity>? = null
        try {
            // getValue throws NoSuchElementException for a missing key; the empty catch turns that
            // into the null result.
            activitiesJson = _parsedActivityDictionary.activities.getValue("p$currentJSONPage")
        } catch (e: java.util.NoSuchElementException) {
        }
        return activitiesJson
    }

    /**
     * Builds one view per renderable input of every activity on fromPage and adds them to onLayout
     * in the order they appear in the JSON. Unlike the correction methods, it uses the page passed
     * in and not currentJSONPage.
     */
    fun buildActivityInputs(context: Context, parentFragment: PDFRendererFragment, onLayout: FrameLayout, fromPage: Int) {

        if (!::_parsedActivityDictionary.isInitialized) {
            fetchActivitiesDictionary(context)
        }

        var activitiesJson: MutableList<PageActivity>? = null
        try {
            // A page with no "p<fromPage>" key leaves activitiesJson null, and nothing is added.
            activitiesJson = _parsedActivityDictionary.activities.getValue("p$fromPage")
        } catch (e: java.util.NoSuchElementException) {
        }

        // Reassigned for every input; a null result from the type switch means that input adds no
        // view.
        var newView: ViewGroup?

        if (activitiesJson != null) {
            for (activity in activitiesJson) {
                // Activities without an inputs list are skipped whole, and their glossary set is
                // never created.
                val activityInputs = activity.inputs ?: continue
                // Glossary labels are de-duplicated within one activity only, because this set is
                // recreated for each activity; the same word in two activities renders twice.
                val addedGlossaryWords: MutableSet<String?> = mutableSetOf()
                for (input in activityInputs) {
                    // Inputs with no type are skipped; types not listed below fall to the else
                    // branch and are skipped too.
                    if (input.type == null) {continue}
                    newView = when (input.type) {
                        "inlinetext" -> {
                            // indexOf gives the position of the first element equal to this
                            // activity in the page's list, and it becomes the group's pageIndex,
                            // not the page number.
                            renderSingleLineEditText(context, parentFragment, input, activity.guid, input.id, activitiesJson.indexOf(activity), input.default)
                        }
                        "textarea" -> {
                            renderEditTextArea(context, parentFragment, input, activity.guid, input.id, activitiesJson.indexOf(activity), input.default)
                        }
                        "selfreport" -> {
                            renderSelfReport(context, parentFragment, input, activity.guid, input.id, activitiesJson.indexOf(activity), input.default)
                        }
                        "diagram" -> {
                            renderDiagramLink(context, parentFragment, input, activity.guid, input.id, activitiesJson.indexOf(activity), input.default)
                        }
                        "video" -> {
                            renderVideoLink(context, parentFragment, input, activity.guid, input.id, activitiesJson.indexOf(activity), input.default)
                        }
                        "glossary" -> {
                            // A glossary input with a null label is never rendered, and a second
                            // input whose label was already added in this activity is dropped. For
                            // example, two "hue" inputs render only the first.
                            if (input.label !in addedGlossaryWords && input.label != null) {
                                val view = renderGlossaryLink(context, parentFragment, input, activity.guid, input.id, activitiesJson.indexOf(activity), input.default)
                                addedGlossaryWords.add(input.label)
                                view
                            } else {
                                null
                            }
                        }
                        else -> null
                    }
                    // Views are added directly to the overlay and positioned by their own x and y,
                    // so the order of addition only affects drawing order.
                    if (newView != null) {onLayout.addView(newView)}
                }
            }
        }
    }

    /**
     * Ties page coordinates to screen density. For example, density 2.0 gives 0.48 × 2.0 = 0.96,
     * and density 3.0 gives 1.44. Every render method multiplies the JSON geometry by this value.
     */
    private fun findScaleFactor(context: Context): Float {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return 0.48f * displayMetrics.density
    }

    /**
     * Returns the answer saved for this activity guid and input id, or defaultValue when no
     * project activity exists for the guid, the id has no entry, or the saved entry is null. A
     * saved answer therefore always wins over the JSON default.
     */
    private fun findInputValue(context: Context, forGuid: String, andID: String, defaultValue: String?): String? {
        // With no saved values map at all, the function returns the default without looking up the
        // id.
        val answersDictionary = ProjectController.getProjectActivityFor(context, forGuid)?.values ?: return defaultValue
        val savedInputValue: String? = try {
            // getValue throws for a missing id; the catch maps that to null so the default is
            // used.
            answersDictionary.getValue(andID)
        } catch (e: NoSuchElementException) {
            null
        }

        return if (savedInputValue != null) {
            savedInputValue
        } else {
            defaultValue
        }
    }

    /**
     * Builds a multi-line text box for a "textarea" input, restored with any saved answer and
     * outlined in the user's chosen input color. The group is returned to buildActivityInputs, and
     * showCorrectAnswers later finds it by its "textarea" type.
     */
    private fun renderEditTextArea(
        context: Context,
        parentFragment: PDFRendererFragment,
        withInput: Input,
        withGuid: String,
        id: String,
        andIndex: Int,
        defaultValue: String?
    ): ActivityViewGroup {
        // Shadows the parameter, so everything below uses the saved answer when one exists.
        val defaultValue = findInputValue(context, withGuid, id, defaultValue)
        val scaleFactor = findScaleFactor(context)
        // Each JSON value is multiplied by the scale factor, passed through convertPixelsToDp and
        // truncated to a whole number, so fractions of a unit are dropped.
        val newInputLeft = context.convertPixelsToDp(withInput.left * scaleFactor).toInt()
        val newInputTop = context.convertPixelsToDp(withInput.top * scaleFactor).toInt()
        val newInputWidth = context.convertPixelsToDp(withInput.width * scaleFactor).toInt()
        val newInputHeight = context.convertPixelsToDp(withInput.height * scaleFactor).toInt()

        val textAreaGroup = ActivityViewGroup(context)
        textAreaGroup.guid = withGuid // needed to get grouped views in specific activity
        textAreaGroup.inputID = id // needed to match input with correct answer
        textAreaGroup.typeOf = "textarea" // needed to match input with correct answer view
        // This is the activity's position in the page's list, as passed by buildActivityInputs.
        textAreaGroup.pageIndex = andIndex
        // Stored as an empty string when there is neither a saved answer nor a JSON default.
        textAreaGroup.defaultValue = defaultValue ?: ""
        textAreaGroup.glossaryTerm = withInput.label
        textAreaGroup.parentFragment = parentFragment

        // The group is placed by its x and y inside the FrameLayout overlay rather than by
        // margins, with its size fixed by the layout params below.
        textAreaGroup.x = newInputLeft.toFloat()
        textAreaGroup.y = newInputTop.toFloat()
        textAreaGroup.layoutParams = ViewGroup.LayoutParams(newInputWidth, newInputHeight)

        // The EditText fills the whole group, so the group's scaled box is the visible text box.
        val textAreaLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER_HORIZONTAL)
        val newTextArea = EditText(context)
        newTextArea.layoutParams = textAreaLayoutParams
        newTextArea.setText(defaultValue)
        newTextArea.inputType = InputType.TYPE_TEXT_VARIATION_FILTER or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        newTextArea.isFocusable = true
        newTextArea.setPadding(5,-2,5,-2)
        // The fixed 58-unit text size is scaled like the box geometry. Dividing by density is
        // needed because the textSize setter takes scaled units rather than pixels.
        val textAreaTextSize = context.convertPixelsToDp((58 * scaleFactor)).toInt()
        newTextArea.textSize = textAreaTextSize.toFloat() / context.resources.displayMetrics.density
        newTextArea.isSingleLine = false
        newTextArea.isVerticalScrollBarEnabled = true
        newTextArea.isHorizontalScrollBarEnabled = false
        // Text taller than 10 lines scrolls vertically inside the fixed box instead of growing it.
        newTextArea.maxLines = 10
        newTextArea.gravity = Gravity.START
        // The keyboard shows a Done action, and no full-screen extract editor is used, so the page
        // stays visible while typing.
        newTextArea.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        newTextArea.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE)

        // parentFragment serves as both the focus listener and the editor action listener, so
        // PDFRendererFragment has to implement both interfaces.
        newTextArea.onFocusChangeListener = parentFragment
        newTextArea.setOnEditorActionListener(parentFragment)

        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // When no color has been saved, the value is 0, which is a fully transparent color, so
        // both text and outline become invisible.
        val customTextColor = sharedPreferences.getInt(
            context.getString(R.string.book_input_color_shared_preference),0)
        newTextArea.setTextColor(customTextColor)
        // TODO: we should change the input background drawable to dynamically set its mask color for all inputs
        newTextArea.background = ContextCompat.getDrawable(context, R.drawable.background_pdf_input)
        // The cast requires background_pdf_input to load as a GradientDrawable; any other drawable
        // type throws ClassCastException here.
        val background = newTextArea.background as GradientDrawable
        // A white fill covers the printed page under the box, and the 2-pixel stroke uses the same
        // color as the text.
        background.setColor(ResourcesCompat.getColor(context.resources, R.color.white, null))
        background.setStroke(2, customTextColor) // TODO: need to change cornerRadius and stroke size dynamically depending on view size

        textAreaGroup.addView(newTextArea)
        return textAreaGroup
    }

    /**
     * Builds a one-line "inlinetext" box, with its text sized to the box height and a Next
     * keyboard action. addInlineCorrectionMarksForCurrentPage later finds these groups by type and
     * guid to grade them.
     */
    private fun renderSingleLineEditText(
        context: Context,
        parentFragment: PDFRendererFragment,
        withInput: Input,
        withGuid: String,
        id: String,
        andIndex: Int,
        defaultValue: String?
    ): ActivityViewGroup {
        val defaultValue = findInputValue(context, withGuid, id, defaultValue)
        val scaleFactor = findScaleFactor(context)
        val newInputLeft = context.convertPixelsToDp(withInput.left * scaleFactor).toInt()
        val newInputTop = context.convertPixelsToDp(withInput.top * scaleFactor).toInt()
        val newInputWidth = context.convertPixelsToDp(withInput.width * scaleFactor).toInt()
        val newInputHeight = context.convertPixelsToDp(withInput.height * scaleFactor).toInt()

        val textAreaGroup = ActivityViewGroup(context)
        textAreaGroup.guid = withGuid // needed to get grouped views in specific activity
        textAreaGroup.inputID = id // needed to match input with correct answer
        textAreaGroup.typeOf = "inlinetext" // needed to match input with correct answer view
        textAreaGroup.pageIndex = andIndex
        textAreaGroup.glossaryTerm = withInput.label
        textAreaGroup.defaultValue = defaultValue ?: ""
        textAreaGroup.parentFragment = parentFragment

        textAreaGroup.x = newInputLeft.toFloat()
        textAreaGroup.y = newInputTop.toFloat()
        textAreaGroup.layoutParams = ViewGroup.LayoutParams(newInputWidth, newInputHeight)
        val newTextArea = EditText(context)
        val textAreaLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER_HORIZONTAL)
        newTextArea.layoutParams = textAreaLayoutParams
        // Keeps the text box to a single line that scrolls sideways once the text is wider than
        // the box.
        newTextArea.setPadding(5,0,5,-3)
        newTextArea.maxLines = 1
        newTextArea.isHorizontalScrollBarEnabled = true
        newTextArea.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // The text size follows the box height. For example, a box 60 pixels tall at density 2.0
        // gives a size of 30.
        newTextArea.textSize = newInputHeight / context.resources.displayMetrics.density
        // Next passes focus onward rather than closing the keyboard, and the fragment receives the
        // action through the listener set below.
        newTextArea.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        newTextArea.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT)

        newTextArea.onFocusChangeListener = parentFragment
        newTextArea.setOnEditorActionListener(parentFragment)

        newTextArea.setText(defaultValue)
        newTextArea.inputType = InputType.TYPE_TEXT_VARIATION_FILTER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val customTextColor = sharedPreferences.getInt(
            context.getString(R.string.book_input_color_shared_preference),0)
        newTextArea.setTextColor(customTextColor)
        // TODO: we should change the input background drawable to dynamically set its mask color for all inputs
        newTextArea.background = ContextCompat.getDrawable(context, R.drawable.background_pdf_single_line_input)
        // This background is a layer list, so only the layer with id singleLinePDFInput is tinted;
        // the cast throws if the resource's structure differs.
        val background = newTextArea.background as LayerDrawable
        val gradientShape = background.findDrawableByLayerId(R.id.singleLinePDFInput) as GradientDrawable

        gradientShape.setColor(ResourcesCompat.getColor(context.resources, R.color.white, null))
        // The stroke here is 3 pixels, against 2 for the multi-line box.
        gradientShape.setStroke(3, customTextColor) // TODO: need to change cornerRadius and stroke size dynamically depending on view size

        textAreaGroup.addView(newTextArea)
        return textAreaGroup
    }

    /**
     * Builds an empty outlined box for a "selfreport" input. It has no child view, and touches go
     * to the group itself.
     */
    private fun renderSelfReport(
        context: Context,
        parentFragment: PDFRendererFragment,
        withInput: Input,
        withGuid: String,
        id: String,
        andIndex: Int,
        defaultValue: String?
    ): ActivityViewGroup {
        val defaultValue = findInputValue(context, withGuid, id, defaultValue)
        val scaleFactor = findScaleFactor(context)
        val newInputLeft = context.convertPixelsToDp(withInput.left * scaleFactor).toInt()
        val newInputTop = context.convertPixelsToDp(withInput.top * scaleFactor).toInt()
        val newInputWidth = context.convertPixelsToDp(withInput.width * scaleFactor).toInt()
        val newInputHeight = context.convertPixelsToDp(withInput.height * scaleFactor).toInt()

        val selfReportGroup = ActivityViewGroup(context)
        selfReportGroup.guid = withGuid // needed to get grouped views in specific activity
        selfReportGroup.inputID = id // needed to match input with correct answer
        selfReportGroup.typeOf = "selfreport" // needed to match input with correct answer view
        selfReportGroup.pageIndex = andIndex
        selfReportGroup.glossaryTerm = withInput.label
        selfReportGroup.defaultValue = defaultValue ?: ""

        // The group is its own touch listener, so ActivityViewGroup has to implement
        // View.OnTouchListener.
        selfReportGroup.setOnTouchListener(selfReportGroup)

        selfReportGroup.x = newInputLeft.toFloat()
        selfReportGroup.y = newInputTop.toFloat()
        selfReportGroup.layoutParams = ViewGroup.LayoutParams(newInputWidth, newInputHeight)

        // The fragment is attached only when the context is a PDFScreen; in any other context this
        // method leaves it unset.
        if (context is PDFScreen) {
            selfReportGroup.parentFragment = parentFragment
        }

        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val customTextColor = sharedPreferences.getInt(
            context.getString(R.string.book_input_color_shared_preference),0)
        // TODO: we should change the input background drawable to dynamically set its mask color for all inputs
        selfReportGroup.background = ContextCompat.getDrawable(context, R.drawable.background_pdf_input)
        val background = selfReportGroup.background as GradientDrawable
        // The transparent fill lets the printed page show through, so only the outline marks the
        // touch area.
        background.setColor(ResourcesCompat.getColor(context.resources, R.color.transparent, null))
        background.setStroke(2, customTextColor) // TODO: need to change cornerRadius and stroke size dynamically depending on view size

        return selfReportGroup
    }

    /**
     * Builds a transparent, outlined touch area for a "video" input, or returns null so
     * buildActivityInputs adds nothing.
     */
    private fun renderVideoLink(
        context: Context,
        parentFragment: PDFRendererFragment,
        withInput: Input,
        withGuid: String,
        id: String,
        andIndex: Int,
        defaultValue: String?
    ): ActivityViewGroup? {
        val defaultValue = findInputValue(context, withGuid, id, defaultValue)
        val scaleFactor = findScaleFactor(context)
        val newInputLeft = context.convertPixelsToDp(withInput.left * scaleFactor).toInt()
        val newInputTop = context.convertPixelsToDp(withInput.top * scaleFactor).toInt()
        val newInputWidth = context.convertPixelsToDp(withInput.width * scaleFactor).toInt()
        val newInputHeight = context.convertPixelsToDp(withInput.height * scaleFactor).toInt()
        // Inputs without any position or size are not rendered
        if (newInputLeft == 0 && newInputTop == 0 && newInputWidth == 0 && newInputHeight == 0) {
            // The test runs on the truncated, converted values, so an input whose scaled left,
            // top, width and height all truncate to 0 is also skipped.
            return null
        }

        val videoGroup = ActivityViewGroup(context)
        videoGroup.guid = withGuid // needed to get grouped views in specific activity
        videoGroup.inputID = id // needed to match input with correct answer
        videoGroup.typeOf = "video" // needed to match input with correct answer view
        videoGroup.pageIndex = andIndex
        videoGroup.glossaryTerm = withInput.label
        videoGroup.defaultValue = defaultValue ?: ""

        videoGroup.setOnTouchListener(videoGroup)

        if (context is PDFScreen) {
            videoGroup.parentFragment = parentFragment
        }

        videoGroup.x = newInputLeft.toFloat()
        videoGroup.y = newInputTop.toFloat()
        videoGroup.layoutParams = ViewGroup.LayoutParams(newInputWidth, newInputHeight)

        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val customTextColor = sharedPreferences.getInt(
            context.getString(R.string.book_input_color_shared_preference),0)
        // TODO: we should change the input background drawable to dynamically set its mask color for all inputs
        videoGroup.background = ContextCompat.getDrawable(context, R.drawable.background_pdf_input)
        val background = videoGroup.background as GradientDrawable
        background.setColor(ResourcesCompat.getColor(context.resources, R.color.transparent, null))
        background.setStroke(2, customTextColor) // TODO: need to change cornerRadius and stroke size dynamically depending on view size

        return videoGroup
    }

    /**
     * Builds a faintly tinted touch area over a glossary word, or returns null when the input has
     * no position or size.
     */
    private fun renderGlossaryLink(
        context: Context,
        parentFragment: PDFRendererFragment,
        withInput: Input,
        withGuid: String,
        id: String,
        andIndex: Int,
        defaultValue: String?
    ): ActivityViewGroup? {
        val defaultValue = findInputValue(context, withGuid, id, defaultValue)
        val scaleFactor = findScaleFactor(context)
        val newInputLeft = context.convertPixelsToDp(withInput.left * scaleFactor).toInt()
        val newInputTop = context.convertPixelsToDp(withInput.top * scaleFactor).toInt()
        val newInputWidth = context.convertPixelsToDp(withInput.width * scaleFactor).toInt()
        val newInputHeight = context.convertPixelsToDp(withInput.height * scaleFactor).toInt()
        // Inputs without any position or size are not rendered
        if (newInputLeft == 0 && newInputTop == 0 && newInputWidth == 0 && newInputHeight == 0) {
            return null
        }

        val glossaryGroup = ActivityViewGroup(context)
        glossaryGroup.guid = withGuid // needed to get grouped views in specific activity
        glossaryGroup.inputID = id // needed to match input with correct answer
        glossaryGroup.typeOf = "glossary" // needed to match input with correct answer view
        glossaryGroup.pageIndex = andIndex
        glossaryGroup.glossaryTerm = withInput.label
        glossaryGroup.defaultValue = defaultValue ?: ""

        glossaryGroup.setOnTouchListener(glossaryGroup)

        if (context is PDFScreen) {
            glossaryGroup.parentFragment = parentFragment
        }

        glossaryGroup.x = newInputLeft.toFloat()
        glossaryGroup.y = newInputTop.toFloat()
        glossaryGroup.layoutParams = ViewGroup.LayoutParams(newInputWidth, newInputHeight)

        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val customTextColor = sharedPreferences.getInt(
            context.getString(R.string.book_input_color_shared_preference),0)
        // An alpha of 26 out of 255 is about 10% opacity, so the word stays readable under the
        // tint.
        val glossaryTranslucentColor = ColorUtils.setAlphaComponent(customTextColor, 26)
        // TODO: we should change the input background drawable to dynamically set its mask color for all inputs
        glossaryGroup.background = ContextCompat.getDrawable(context, R.drawable.background_pdf_input)
        val background = glossaryGroup.background as GradientDrawable
        // The fill and the stroke share the translucent color, so no darker outline is drawn
        // around the word.
        background.setColor(glossaryTranslucentColor)
        background.setStroke(2, glossaryTranslucentColor) // TODO: need to change cornerRadius and stroke size dynamically depending on view size

        return glossaryGroup
    }

    /**
     * Builds a transparent, outlined touch area for a "diagram" input. It has no zero-size check,
     * so an input with no geometry still yields a group.
     */
    private fun renderDiagramLink(
        context: Context,
        parentFragment: PDFRendererFragment,
        withInput: Input,
        withGuid: String,
        id: String,
        andIndex: Int,
        defaultValue: String?
    ): ActivityViewGroup {
        val defaultValue = findInputValue(context, withGuid, id, defaultValue)
        val scaleFactor = findScaleFactor(context)
        val newInputLeft = context.convertPixelsToDp(withInput.left * scaleFactor).toInt()
        val newInputTop = context.convertPixelsToDp(withInput.top * scaleFactor).toInt()
        val newInputWidth = context.convertPixelsToDp(withInput.width * scaleFactor).toInt()
        val newInputHeight = context.convertPixelsToDp(withInput.height * scaleFactor).toInt()

        val diagramGroup = ActivityViewGroup(context)
        diagramGroup.guid = withGuid // needed to get grouped views in specific activity
        diagramGroup.inputID = id // needed to match input with correct answer
        diagramGroup.typeOf = "diagram" // needed to match input with correct answer view
        diagramGroup.pageIndex = andIndex
        diagramGroup.glossaryTerm = withInput.label
        diagramGroup.defaultValue = defaultValue ?: ""

        diagramGroup.setOnTouchListener(diagramGroup)

        if (context is PDFScreen) {
            diagramGroup.parentFragment = parentFragment
        }

        diagramGroup.x = newInputLeft.toFloat()
        diagramGroup.y = newInputTop.toFloat()
        diagramGroup.layoutParams = ViewGroup.LayoutParams(newInputWidth, newInputHeight)

        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val customTextColor = sharedPreferences.getInt(
            context.getString(R.string.book_input_color_shared_preference),0)
        // TODO: we should change the input background drawable to dynamically set its mask color for all inputs
        diagramGroup.background = ContextCompat.getDrawable(context, R.drawable.background_pdf_input)
        val background = diagramGroup.background as GradientDrawable
        background.setColor(ResourcesCompat.getColor(context.resources, R.color.transparent, null))
        background.setStroke(2, customTextColor) // TODO: need to change cornerRadius and stroke size dynamically depending on view size

        return diagramGroup
    }

    // TODO: change term inlineText to "Fill in the blanks" and make edit text child view style in model
    fun addInlineCorrectionMarksForCurrentPage(context: Context, activityGuid: String, inputLayer: ViewGroup) {
        // Works on the activities of currentJSONPage, so setCurrentPage must already match the
        // page shown in inputLayer. Each "inlinetext" box of the given activity is graded, and the
        // result is shown as an image in the box's top-right corner.
        val scaleFactor = findScaleFactor(context)
        // Sets the side length of the square mark, derived from 60 page units in the same way as
        // the input boxes.
        val localCorrectionHeightWidth = context.convertPixelsToDp((60 * scaleFactor)).toInt()

        val chapterActivities = findActivitiesForCurrentPage(context)
        chapterActivities?.forEach { activity ->
            val activityCanBeAnswered = activity.canCorrect?.toBoolean() ?: false
            // Only the activity whose guid matches is graded; this return skips just the current
            // activity.
            if (activity.guid != activityGuid) return@forEach
            val activityInputs = activity.inputs
            // Grading happens only when the activity's canCorrect converts to true; a missing flag
            // counts as false.
            if (activityInputs != null && activityInputs.isNotEmpty() && activityCanBeAnswered) {

                // Every overlay child is scanned, and groups belonging to other activities or
                // other input types are passed over.
                for (i in 0 until inputLayer.childCount) {
                    val localViewGroup = inputLayer.getChildAt(i)

                    if (localViewGroup is ActivityViewGroup && localViewGroup.typeOf == "inlinetext" && localViewGroup.guid == activityGuid) {
                        // Child 0 is the EditText added by renderSingleLineEditText; a child 1 is
                        // created only by this method.
                        val localChildEditText = localViewGroup.getChildAt(0)
                        if (localChildEditText is EditText) {
                            val userInputText = localChildEditText.text.toString()
                            activityInputs.forEach {

                                val correctAnswersArray = it.key
                                // This return leaves only the current input's iteration, because
                                // the innermost forEach is the one over activityInputs.
                                if (correctAnswersArray.isNullOrEmpty()) return@forEach // can't have multiple active conditions if no keys present
                                if (it.id == localViewGroup.inputID) {
                                    // correct if every key of at least one key set appears in the input
                                    var correctFlag = false
                                    // For example, with keys [["red","blue"],["purple"]], the
                                    // input "Blue and RED" meets 2 of 2 in the first set, so the
                                    // answer is correct. Matching is by substring, so "reddish"
                                    // also satisfies "red".
                                    correctAnswersArray.forEach {keySet ->
                                        var keysetConditionsMet = 0
                                        val maxKeysetConditionsMet = keySet.count()
                                        keySet.forEach {key ->
                                            if (userInputText.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault()))) {
                                                keysetConditionsMet += 1
                                            }
                                        }

                                        if (keysetConditionsMet == maxKeysetConditionsMet) { // if all active keys are present, return correct.
                                            correctFlag = true
                                        }

                                    }

                                    // getChildAt returns null when there is no second child, which
                                    // is what triggers creation of the mark below.
                                    var correctCheckView: View? = localViewGroup.getChildAt(1)

                                    if (correctCheckView == null) { // Make sure view only initialized once per page entry or failsafe from deleting view
                                        correctCheckView = ImageView(context)
                                        localViewGroup.addView(correctCheckView)
                                        // Placed against the right edge using the group's laid-out
                                        // width, so the group must already have been laid out; a
                                        // width of 0 would push the mark off to the left.
                                        correctCheckView.x = localViewGroup.width.toFloat() - localCorrectionHeightWidth
                                        correctCheckView.y = 0F
                                        // The layout params exist at this point because addView
                                        // gives the child default params.
                                        correctCheckView.layoutParams.width = localCorrectionHeightWidth
                                        correctCheckView.layoutParams.height = localCorrectionHeightWidth
                                    }

                                    if (correctCheckView is ImageView) {

                                        if (correctFlag) {
                                            // The image is updated on every call, and the result
                                            // is stored for this activity and input id in the
                                            // project.
                                            correctCheckView.setImageResource(R.drawable.activity_complete_checkmark)
                                            ProjectController.changeAnswerCorrectStatus(context, activity.guid, it.id, true)
                                        } else {
                                            correctCheckView.setImageResource(R.drawable.incorrect_x)
                                            ProjectController.changeAnswerCorrectStatus(context, activity.guid, it.id, false)
                                        }

                                    } else {
                                        // A second child that is not an ImageView, such as the
                                        // TextView from showCorrectAnswers, makes grading fail
                                        // with this exception.
                                        throw RuntimeException("View needs to be an ImageView")
                                    }
                                }
                            }
                        }
                    }
                }

                ProjectController.getCompletionPercentageOfActivity(context, activity)
            }
        }
    }

    /**
     * For the matching activity on currentJSONPage, covers each "textarea" box with a dark green
     * TextView that shows the expected answer. This happens only when canShowAnswers converts to
     * true and the input has keys.
     */
    fun showCorrectAnswers(
        context: Context,
        activityGuid: String,
        inputLayer: ViewGroup
    ) {
        val chapterActivities = findActivitiesForCurrentPage(context)
        if (chapterActivities != null) {
            val scaleFactor = findScaleFactor(context)
            // The answer text uses the same 58-unit size, and the same division by density, as
            // renderEditTextArea, so it matches the typed text.
            val correctionTextSize = (context.convertPixelsToDp((58 * scaleFactor)).toInt().toFloat())
            val correctionTextSizeDp = correctionTextSize / context.resources.displayMetrics.density
            val colorPickerDarkGreen =
                ResourcesCompat.getColor(context.resources, R.color.colorPickerDarkGreen, null)
            chapterActivities.forEach { activity ->

                val activityCanShowAnswers = activity.canShowAnswers?.toBoolean() ?: false

                // Activities other than the requested guid are skipped, even though the
                // canShowAnswers flag was already read for them.
                if (activity.guid != activityGuid) return@forEach

                val activityInputs = activity.inputs
                if (activityInputs != null && activityInputs.isNotEmpty() && activityCanShowAnswers) {

                    for (i in 0 until inputLayer.childCount) {
                        val localViewGroup = inputLayer.getChildAt(i)

                        if (localViewGroup is ActivityViewGroup && localViewGroup.typeOf == "textarea" && localViewGroup.guid == activityGuid) {
                            val localChildEditText = localViewGroup.getChildAt(0)
                            if (localChildEditText is EditText) {
                                activityInputs.forEach {
                                    // Only the JSON input whose id matches this group's inputID
                                    // supplies the answer.
                                    if (it.id != localViewGroup.inputID) return@forEach
                                    val correctAnswersArray = it.key
                                    if (correctAnswersArray.isNullOrEmpty()) return@forEach // can't have multiple active conditions if no keys present

                                    // An existing second child is reused, so calling this again
                                    // only resets the text.
                                    var correctionTextView: View? = localViewGroup.getChildAt(1)
                                    if (correctionTextView == null) { // Make sure view only initialized once per page entry or failsafe from deleting view
                                        correctionTextView = TextView(context)
                                        localViewGroup.addView(correctionTextView)
                                        correctionTextView.setBackgroundColor(Color.WHITE)
                                        correctionTextView.isFocusable = true
                                        correctionTextView.setPadding(5,-2,5,-2)
                                        correctionTextView.isSingleLine = false
                                        correctionTextView.isVerticalScrollBarEnabled = true
                                        correctionTextView.x = 0F
                                        correctionTextView.y = 0F
                                        // The overlay is sized from the group's current laid-out
                                        // size, so it covers the EditText completely once layout
                                        // has happened.
                                        correctionTextView.layoutParams.width = localViewGroup.width
                                        correctionTextView.layoutParams.height = localViewGroup.height
                                        correctionTextView.setTextColor(colorPickerDarkGreen)
                                        correctionTextView.textSize = correctionTextSizeDp
                                    }

                                    if (correctionTextView is TextView) {
                                        // Shows the first key of the first key set. For example,
                                        // [["warm","hot"],["cool"]] shows "warm".
                                        correctionTextView.text = correctAnswersArray[0][0]
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes both correction methods: deleting each group's later children lets the next
     * getChildAt(1) check return null and build a fresh view.
     */
    fun removeCorrectionViewsFromInputLayer(inputLayer: ViewGroup) {
        // Keep only the first child of each activity group and remove the correction views after it
        for (i in 0 until inputLayer.childCount) {
            val activityInput = inputLayer.getChildAt(i)
            if (activityInput is ActivityViewGroup) {
                // Removing from the highest index down keeps the indices still to be removed
                // valid; groups with one child or none are left as they are.
                for (x in activityInput.childCount-1 downTo 1) {
                    activityInput.removeViewAt(x)
                }
            }
        }
    }

    /**
     * Counts, per section, the page activities that have at least one interactive flag, skipping
     * glossary and video entries by title.
     */
    fun countActivities(context: Context) {
        // The count is mutable so an existing entry can be incremented in place instead of being
        // replaced.
        data class SectionCount (val section: Section, var count: Int)

        if (!::_parsedActivityDictionary.isInitialized) {fetchActivitiesDictionary(context)}
        val sectionCountArray: MutableList<SectionCount> = mutableListOf()

        _parsedActivityDictionary.activities.forEach { page ->
            page.value.forEach{ entry ->
                if (entry.title == "Glossary Words" || entry.title == "Watch Video" || entry.title == "Ver Video") return@forEach
                // Entries with all three show flags at 0 and no canCorrect or canShowAnswers value
                // have nothing to interact with and are not counted.
                if (entry.showShare == 0 && entry.showBegin == 0 && entry.showComplete == 0 && entry.canCorrect == null && entry.canShowAnswers == null) return@forEach
                // Turns a key such as "p12" into 12; a key that does not have this form makes
                // parseInt throw NumberFormatException.
                val pageNumber = Integer.parseInt(page.key.removePrefix("p"))
                // Pages for which ChaptersController finds no section are left out of the counts.
                val currentChapterSection = ChaptersController.fetchSectionForPage(context, pageNumber)

                if (currentChapterSection != null) {

                    var sectionFound = false
                    // Matching uses Section equality, so entries for equal sections share one
                    // counter rather than being added twice.
                    sectionCountArray.forEach{
                        if (it.section == currentChapterSection) {
                            it.count = it.count + 1
                            sectionFound = true
                        }
                    }
                    if (!sectionFound) {
                        sectionCountArray.add(SectionCount(section = currentChapterSection, 1))
                    }

                }
            }
        }

        // The counts exist only in the local list and are not returned; this log line marks a
        // point to inspect them while debugging.
        Log.d("devTag", "check sectionCountArray in debugger")
    }
}
