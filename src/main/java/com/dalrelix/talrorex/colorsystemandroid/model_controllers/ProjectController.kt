package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import android.content.Context
import android.util.DisplayMetrics

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.dalrelix.talrorex.colorsystemandroid.api_calls.MakeAPICallAsyncTask
import com.dalrelix.talrorex.colorsystemandroid.misc.encode
import com.dalrelix.talrorex.colorsystemandroid.misc.getLicenceCode
import com.dalrelix.talrorex.colorsystemandroid.misc.jsonObjectOrNull
import com.dalrelix.talrorex.colorsystemandroid.misc.toBoolean
import com.dalrelix.talrorex.colorsystemandroid.misc.toInt
import com.dalrelix.talrorex.colorsystemandroid.misc.HeadSheetSections
import com.dalrelix.talrorex.colorsystemandroid.models.Chapter
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramCollection
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramSheet
import com.dalrelix.talrorex.colorsystemandroid.models.PageActivity
import com.dalrelix.talrorex.colorsystemandroid.models.PointData
import com.dalrelix.talrorex.colorsystemandroid.models.ProjectActivity
import com.dalrelix.talrorex.colorsystemandroid.models.ProjectJSONDictionary
import com.dalrelix.talrorex.colorsystemandroid.models.Section

import edu.talrorex.colorsystem.R

import java.util.UUID

import org.jetbrains.anko.windowManager
import org.json.JSONObject

object ProjectController {

    // Loaded project data, initialized on first fetch
    private lateinit var myProject: ProjectJSONDictionary

    private var currentCollectionIndex = -1
    var currentDiagramIndex = -1
        private set

    /*
     *  Fetch Project
     */
    fun fetchProjectJSONDictionary(context: Context): ProjectJSONDictionary {
        // Fetch from Shared Preferences
        val sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key),
                Context.MODE_PRIVATE
        )
        // A missing key and an empty string are both treated as "no project yet".
        val retrievedString = sharedPref.getString(context.getString(R.string.projectJSONDictionary) , "")
        if (retrievedString.isNullOrBlank()) {
            // Return New Project
            myProject = ProjectJSONDictionary(mutableMapOf(), arrayListOf(), 0)
            // A fresh empty project is written straight away, so the next launch reads saved data
            // instead of creating another new one.
            replaceAndPersist(context)
            return myProject
        }

        // Corrupt saved data (Gson's JsonParseException) falls back to a new project.
        val dictionary: ProjectJSONDictionary = try{
            Gson().fromJson(retrievedString, ProjectJSONDictionary::class.java)
        } catch (e: JsonParseException) {
            // Start New Project
            ProjectJSONDictionary(mutableMapOf(), arrayListOf(), 0)
        }

        myProject = dictionary
        // The data just parsed is re-saved in pretty-printed form on every fetch. Each fetch also
        // replaces myProject, so objects taken from the previous instance become detached.
        replaceAndPersist(context)
        return myProject
    }

    /*
     *  Replace Dictionary and Hard Save
     */
    private fun replaceAndPersist(context: Context): Boolean {
        // The caller has already set myProject, so this branch does not run. The initialization
        // check still protects the direct call to toJson below.
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)
        // Convert to string
        try {
            val prettyGson = GsonBuilder().setPrettyPrinting().create()
            val json = prettyGson.toJson(myProject)
            val pref = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key),
                    Context.MODE_PRIVATE
            )
            with(pref.edit()) {
                putString(context.getString(R.string.projectJSONDictionary), json)
                // apply() writes to disk asynchronously, so true means the in-memory edit was
                // queued, not that it is stored on disk. Only an Error, not an exception, produces
                // false.
                apply()
            }
            return true
        } catch (e: Error) {
            return false
        }
    }

    //MARK: - HeadSheet Handling
    fun getHeadSheetImageFromSection(sectionIndex: Int, canDrawOn: Boolean): String{
        // sectionIndex must be within the HeadSheetSections ordinals, otherwise values()[...]
        // throws ArrayIndexOutOfBoundsException. The returned string is an image resource name,
        // not an id.
        val headSheetSection = HeadSheetSections.values()[sectionIndex]
        val imageName = if(canDrawOn) {
            when(headSheetSection){
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_FRONT -> "draw_section_female_front"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_BACK -> "draw_section_female_back"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_LEFT -> "draw_section_female_left"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_RIGHT -> "draw_section_female_right"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_TOP -> "draw_section_female_top"

                HeadSheetSections.HEADSHEET_SECTION_MENS_FRONT -> "draw_section_men_front"
                HeadSheetSections.HEADSHEET_SECTION_MENS_BACK -> "draw_section_men_back"
                HeadSheetSections.HEADSHEET_SECTION_MENS_LEFT -> "draw_section_men_left"
                HeadSheetSections.HEADSHEET_SECTION_MENS_RIGHT -> "draw_section_men_right"
                HeadSheetSections.HEADSHEET_SECTION_MENS_TOP -> "draw_section_men_top"
            }
        }else{
            when(headSheetSection) {
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_FRONT -> "section_btn_female_front"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_BACK -> "section_btn_female_back"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_LEFT -> "section_btn_female_left"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_RIGHT -> "section_btn_female_right"
                HeadSheetSections.HEADSHEET_SECTION_FEMALE_TOP -> "section_btn_female_top"

                HeadSheetSections.HEADSHEET_SECTION_MENS_FRONT -> "section_btn_men_front"
                HeadSheetSections.HEADSHEET_SECTION_MENS_BACK -> "section_btn_men_back"
                HeadSheetSections.HEADSHEET_SECTION_MENS_LEFT -> "section_btn_men_left"
                HeadSheetSections.HEADSHEET_SECTION_MENS_RIGHT -> "section_btn_men_right"
                HeadSheetSections.HEADSHEET_SECTION_MENS_TOP -> "section_btn_men_top"
            }
        }
        return imageName
    }
    fun getScalpPointFromSection(sectionIndex: Int): String{
        // This has the same ordinal precondition as getHeadSheetImageFromSection.
        val headSheetSection = HeadSheetSections.values()[sectionIndex]
        return when(headSheetSection){
            HeadSheetSections.HEADSHEET_SECTION_FEMALE_BACK -> "scalp_points_female_back"
            HeadSheetSections.HEADSHEET_SECTION_FEMALE_FRONT -> "scalp_points_female_front"
            HeadSheetSections.HEADSHEET_SECTION_FEMALE_LEFT -> "scalp_points_female_left"
            HeadSheetSections.HEADSHEET_SECTION_FEMALE_RIGHT -> "scalp_points_female_right"
            HeadSheetSections.HEADSHEET_SECTION_FEMALE_TOP -> "scalp_points_female_top"

            HeadSheetSections.HEADSHEET_SECTION_MENS_BACK -> "scalp_points_men_back"
            HeadSheetSections.HEADSHEET_SECTION_MENS_FRONT -> "scalp_points_men_front"
            HeadSheetSections.HEADSHEET_SECTION_MENS_LEFT -> "scalp_points_men_left"
            HeadSheetSections.HEADSHEET_SECTION_MENS_RIGHT -> "scalp_points_men_right"
            HeadSheetSections.HEADSHEET_SECTION_MENS_TOP -> "scalp_points_men_top"
        }
    }


    //MARK: - Interactive Activity Handling
    // Get All Interactive Activity Values
    fun getActivities(context: Context): MutableMap<String, ProjectActivity> {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        return myProject.activities
    }

    fun getProjectActivityFor(context: Context, guid: String): ProjectActivity? {
        val activities = getActivities(context)

        return try {
            // getValue throws for a missing key, and that is turned into null here.
            activities.getValue(guid)
        } catch (e: NoSuchElementException) {
            null
        }
    }

    // Get Interactive Activity Value for Specified Guid & Input Id - Return string
    fun getInputValueFor(context: Context, guid: String, ID: String, default: String): String {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        // Return stored value or default
        return if (!myProject.activities[guid]?.values?.get(ID).isNullOrEmpty())
            myProject.activities[guid]?.values?.get(ID) ?: default
        else
            default
    }

    // Save All Activity Values
    fun saveActivityValuesFor(context: Context, pageActivities: Map<String, ProjectActivity>) {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)
        // Loop through dictionary
        for (pageActivity in pageActivities) {
            // Add to list
            myProject.activities[pageActivity.key] = pageActivity.value
        }
        // Save Json
        replaceAndPersist(context)
    }

    // Mark Completed
    fun markActivityAsComplete(context: Context, guid: String) {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)
        // Already Exists?
        if(myProject.activities.containsKey(guid)) {
            // Mark as complete
            myProject.activities.getValue(guid).completed = true
        } else {
            // Add Key
            myProject.activities[guid] = ProjectActivity(true, mutableMapOf(), mutableMapOf())
        }
        // Save Json
        replaceAndPersist(context)
    }

    // Mark Answer As Correct or Incorrect
    fun changeAnswerCorrectStatus(context: Context, guid: String, inputId: String, correct: Boolean) {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)
        // Already Exists?
        if(myProject.activities.containsKey(guid)) {
            // Set correct status
            if (myProject.activities[guid]?.correctDict != null)
                // Correctness is stored as an Int through toInt rather than as a Boolean, matching
                // the reads through toBoolean.
                myProject.activities.getValue(guid).correctDict!!.put(inputId, correct.toInt())
            else
                // Set New Dictionary
                myProject.activities.getValue(guid).correctDict =
                        mutableMapOf(Pair(inputId, correct.toInt()))

        } else {
            // Add Key
            myProject.activities[guid] = ProjectActivity(false, mutableMapOf(), mutableMapOf(Pair(inputId, correct.toInt())))
        }
        // Save Json
        replaceAndPersist(context)
    }

    fun markLongAnswersCorrectForCurrentPage(context: Context, activityGuid: String) {
        //Fetch Activities
        val activitiesList = ActivitiesController.findActivitiesForCurrentPage(context) ?: return
        activitiesList.forEach { activity ->
            if (!activity.inputs.isNullOrEmpty() && activity.guid == activityGuid) {
                // Glossary activities are skipped. For everything else, each qualifying textarea
                // is marked correct, and each of those calls already saves.
                if (activity.title != "Glossary Words") {
                    // Long Answers
                    // For Each Input
                    activity.inputs.forEach { input ->
                        // Only textarea inputs that are not notes
                        if (input.type == "textarea" && input.label != "notes" && input.label != "notas") {
                            // Mark As Correct
                            changeAnswerCorrectStatus(context, activityGuid, input.id, true)
                        }
                    }
                    // Check Completion
                    getCompletionPercentageOfActivity(context, activity)
                }
            }
        }
        // Save File
        replaceAndPersist(context)
    }

    // Are long answers corrected
    fun areLongAnswersCorrectForActivity(context: Context, activity: PageActivity): Boolean {
        //MARK: Inputs available?
        if(activity.inputs.isNullOrEmpty())
            // An activity with no inputs is never reported as corrected.
            return false

        //Are there stored values?
        val projectActivity = getProjectActivityFor(context = context,
                guid = activity.guid)

        projectActivity?.let {
            it.correctDict?.let { correctDict ->
                //Return Value
                var allCorrect = true

                //Loop Through Inputs
                activity.inputs.forEach { input ->

                    if (input.type == "textarea" && input.label != "notes" && input.label != "notas") {
                        // Exists
                        if(correctDict.containsKey(input.id)) {
                            val isCorrect = correctDict.getValue(input.id).toBoolean()
                            // An input counts as correct only when the stored value converts to
                            // true. A value that converts to null counts as not correct.
                            if (isCorrect == null || !isCorrect)
                                allCorrect = false
                        } else
                            return false
                    }
                }

                //Complete
                return  allCorrect
            }
        }

        //Catch All - Return False
        return false
    }


    //MARK: - Project Completion Handling

    //This method returns the number of completed activites for a given section
    //or -1, based on canShowAnswers, and canCorrect.
    private fun checkCompletionOfSection(context: Context, section: Section): Float {
        //Required activities have to be greater than 0.
        if(section.totalActivities < 1) return -1f

        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        //Fetch Activities Dictionary
        val activities = ActivitiesController.fetchParsedActivityDictionary(context)

        // Return Value
        var dependentActivitiesCompleted = 0f
        //Fetch required activity GUIDs
        for (index in section.start..section.end) {
            // Get Page Activities
            val pageActivities = activities.activities["p$index"] ?: continue

            //Loop through this page's activities
            loop@ for (pageActivity in pageActivities) {
                //Are there values stored?

                //Exclude Title Glossary Words Activity
                if((pageActivity.title == "Glossary Words")
                        || (pageActivity.title == "Watch Video")
                        || (pageActivity.title == "Ver Video")){
                    //Skip
                    continue
                } else {
                    // An activity the user has never touched adds nothing, even if it is required.
                    if (myProject.activities[pageActivity.guid] == null)
                        continue@loop
                }

                // Activity Completed?
                if (myProject.activities[pageActivity.guid]?.completed == true) {
                    // Increment Completed
                    dependentActivitiesCompleted += 1
                } else {
                    // Activity can be corrected?
                    if(pageActivity.inputs == null ||
                            (pageActivity.canCorrect == null && pageActivity.canShowAnswers == null))
                        // Activities that can be neither corrected nor shown answers contribute
                        // only when they are explicitly marked completed.
                        continue@loop

                    // Get Page Completion Percentage
                    val percentageCorrect = getCompletionPercentageOfActivity(
                            context,
                            pageActivity
                    ) ?: continue@loop

                    // Get Percent of Page Complete
                    dependentActivitiesCompleted += (percentageCorrect.toFloat() / 100)
                }
            }
        }
        //Return number of completed activities
        return dependentActivitiesCompleted
    }

    // Get Completion Percentage of Chapter
    fun checkCompletionOfChapter(context: Context, chapter: Chapter): ArrayList<Float> {
        //Ensure there are sections for this chapter
        if(chapter.sections.isNullOrEmpty()) return arrayListOf(-1f)

        //Required activites have to be greater than 0.
        var requiredActivitiesTotal = 0f
        var requiredActivitiesCompleted = 0f

        //Append Sections
        val sectionValues = ArrayList<Float>()

        //Check For Dependent Activities For Sections
        for (section in chapter.sections) {
            requiredActivitiesTotal += section.totalActivities
            val sectionCompletionValue = checkCompletionOfSection(context, section)
            // Values of 0 and -1 are both appended unchanged. Only a positive count is turned into
            // a percentage, capped at 100.
            if (sectionCompletionValue > 0) {
                requiredActivitiesCompleted += sectionCompletionValue
                // For example, 2.5 completed out of 5 total activities gives 50.0.
                val temp = (sectionCompletionValue / section.totalActivities) * 100f
                sectionValues.add(if (!(temp > 100)) temp else 100f)
            } else {
                sectionValues.add(sectionCompletionValue)
            }
        }

        //Return value, -1 ('no required activities'), or % based on key.
        if (requiredActivitiesTotal < 1) {
            // Index 0 always holds the chapter total. Later entries hold each section's value, in
            // the order the sections are listed.
            sectionValues.add(0, -1f)
        } else {
            // The chapter percentage is built from raw counts summed over the sections, so it is
            // not an average of the section percentages. It is capped at 100.
            val temp = (requiredActivitiesCompleted / requiredActivitiesTotal) * 100f
            val value = if (!(temp > 100)) temp else 100f
            sectionValues.add(0, value)
        }

        return sectionValues
    }


    //MARK: - Activity Completion Handling
    fun getCompletionPercentageOfActivity(context: Context, activity: PageActivity): Int? {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        //Inputs available?
        if(activity.inputs.isNullOrEmpty())
            // A null result means the activity cannot be evaluated, which is different from 0%.
            return null


        //Used to Determine Whether Its Possible To Evaluate This Activity
        val canShowAnswers =
            if(activity.canShowAnswers != null)
                (activity.canShowAnswers.toBoolean()== true)
            else false
        val canCorrect =
            if(activity.canCorrect != null)
                (activity.canCorrect.toBoolean()== true)
            else false

        // Can Evaluate?
        if(!canCorrect && !canShowAnswers)
            // Each flag counts only if it is present and converts to true.
            return null

        // Activity Exists?
        if(myProject.activities[activity.guid] == null) {
            // Add Back To Activity Dictionary
            myProject.activities[activity.guid] = ProjectActivity(false, mutableMapOf(), mutableMapOf())
            // Save File
            replaceAndPersist(context)
            // An empty record is created and saved for an evaluable activity seen for the first
            // time, and 0 is returned.
            return 0
        }
        // Load Already Checked Inputs
        // Are there stored values?
        myProject.activities[activity.guid]?.correctDict?.let { correctDict ->

            //Are there answers and does the output have values?
            if(!correctDict.isEmpty()) {

                //Loops through activity inputs!
                var totalInputs = 0
                var correctInputs = 0
                for (input in activity.inputs) {
                    // Is this input a short or long answer
                    if (input.type == "inlinetext" || input.type == "textarea") {
                        // Is this input labelled "Notes" -> Skip
                        if ((input.label == "notes") || (input.label == "notas")) {
                            // Inputs labelled "notes" or "notas" are ignored for both the total
                            // and the correct count.
                            continue
                        }

                        totalInputs += 1

                        // Is there a value to check?
                        if(correctDict.containsKey(input.id)) {
                            // Get Input Boolean Value
                            val correct = correctDict.getValue(input.id).toBoolean()
                            // Check Correct
                            if(correct != null && correct == true)
                                correctInputs += 1
                        }
                    } else{
                        // Do Nothing - Other input types are not evaluated
                        continue
                    }
                }

                // Correct All Inputs?
                if (correctInputs == totalInputs) {
                    // Mark Above Complete
                    markActivityAsComplete(context, activity.guid)
                }

                // Find percentage and return
                val result = ((correctInputs.toFloat() / totalInputs) * 100f).toInt()

                // Correct value if greater than 100%
                return if (result > 100) 100 else if (result >= 0) result else 0
            }

            // No Checked Inputs Yet -> Return 0
            return 0
        }

        // Already Checked Inputs Undefined -> Return 0
        // Clear Correct Dict
        myProject.activities[activity.guid]?.correctDict = mutableMapOf()
        // Save File
        replaceAndPersist(context)
        // This is reached only when the record exists but its correctDict is null. The map is
        // reset to empty and saved.
        return 0
    }

    //MARK: - Project Submission Handling
    //Marks all inputs and activities with completed headers as correct
    //Used to complete projects before submission to server.
    fun markAllCollectDictItemsAndCompletedItemsCorrect(context: Context) {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        //Fetch Activities Dictionary
        val activities = ActivitiesController.fetchParsedActivityDictionary(context)
        // Fetch Parsed Chapters Dictionary
        val chaptersDict = ChaptersController.fetchChaptersDictionary(context) ?: return

        //Return Value
        var dependentActivities = mutableListOf<PageActivity>()

        //Loops through chapters
        for (chapter in chaptersDict.chapters) {
            // Chapters without sections are skipped. For the rest, pages are taken from
            // chapter.start to chapter.end, not from the sections' own ranges.
            if (chapter.sections == null)
                continue
            //Fetch required activity GUIDs
            for (index in chapter.start..chapter.end) {
                // Get Page Activities
                val pageActivities = activities.activities["p$index"] ?: continue

                //Loop through this page's activities
                for (pageActivity in pageActivities) {

                    //Add to array
                    dependentActivities.add(pageActivity)
                }
            }
        }

        //Catch All Dependent Activities
        for (activity in dependentActivities) {
            //Skip no inputs (unfillable)
            if(activity.inputs == null) continue
            //Check If Hold Answers
            if(activity.title == "Watch Video" || activity.title == "Ver Video") continue
            else if(activity.title == "Glossary Words") continue
            else {
                // Does the answer need to be marked
                if(activity.showShare == 0 && activity.showBegin == 0 && activity.showComplete == 0
                        && activity.canCorrect == null && activity.canShowAnswers == null)
                    //Move On
                    continue
            }

            // Add Activity If It is Not There
            if(myProject.activities[activity.guid] == null)
                // A blank record is added so that it can be marked complete.
                myProject.activities[activity.guid] = ProjectActivity(false, mutableMapOf(), mutableMapOf())

            // Activity Completed
            myProject.activities.getValue(activity.guid).completed = true

            //Fetch and check values from dictionaries
            if(activity.canShowAnswers != 1 && activity.canCorrect != 1) continue

            if(myProject.activities.getValue(activity.guid).correctDict == null)
                // Set New Dictionary
                myProject.activities.getValue(activity.guid).correctDict = mutableMapOf()

            //Loops through inputs and mark as correct
            for(input in activity.inputs) {
                //Allow inline text and textarea to be corrected
                if(input.type == "inlinetext" || input.type == "textarea")
                    //Set Correct to Int
                    myProject.activities.getValue(activity.guid).correctDict!![input.id] = true.toInt()
            }
        }

        // Every change above is made in memory and saved in a single write at the end.
        replaceAndPersist(context)
    }


    //MARK: - Collect Diagram Handling

    //Create New Collection
    //Used to create new collections and add to collectDiagramDict.
    fun createNewCollection(context: Context, title: String) {
        //Set Id
        val idString = UUID.randomUUID().toString()

        //Create Collection
        val collectDiagram = DiagramCollection(title, idString, arrayListOf())

        //Append To Collections
        myProject.collections.add(collectDiagram)

        //Persist
        replaceAndPersist(context)
    }

    //Create New Diagram
    //Used to create new diagram sheets for the currently selected collection.
    fun createNewDiagram(context: Context, title: String, section: Int) {
        //Set Id
        val idString = UUID.randomUUID().toString()

        //Create Sheet
        val diagramSheet = DiagramSheet(title, idString, 0, section, arrayListOf())

        //Append To Collection
        myProject.collections[currentCollectionIndex].sheetList.add(diagramSheet)

        //Persist
        replaceAndPersist(context)
    }

    //Select Collection
    //This is used to select a collection, and does bounds checking.
    //This is used before drilling down into diagram sheets.
    fun selectCollection(context: Context, index: Int) : Boolean {
        //Does Collection Exist?
        if(index < 0 || index > (getCollections(context).size - 1)) {
            // The valid range is 0 to size - 1. Calling getCollections first also loads the
            // project if needed.
            return false
        }

        //Return
        currentCollectionIndex = index
        return true
    }

    //Collect Diagram
    //Called after a diagram sheet is selected or created
    //Only to be used inside a selected collection.
    //Performs bounds checking on indices.
    fun selectDiagram(context: Context, index: Int) : Boolean {
        //Does Diagram Exist?
        if(index < 0 || index > getDiagramSheets(context).size - 1) {
            // The bounds are checked against the currently selected collection's sheets, so a
            // collection must already be selected.
            return false
        }

        //Return
        currentDiagramIndex = index
        return true
    }

    //Clear Diagram Selection
    //Changes current diagram sheet to -1.
    fun clearDiagramSelection() {
        //Return
        currentDiagramIndex = -1
    }

    //Collections
    fun getCollections(context: Context) : ArrayList<DiagramCollection> {
        //Ensure we have projects loaded
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        //Return
        return myProject.collections
    }

    //Diagram Sheets
    //Returns the diagram sheets for the currently selected collection.
    fun getDiagramSheets(context: Context) : ArrayList<DiagramSheet> {
        //Ensure we have projects loaded
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        //Has collections?
        return myProject.collections[currentCollectionIndex].sheetList
    }

    //Diagram
    //Returns the currently selected diagram sheet, or null.
    fun getDiagram(context: Context) : DiagramSheet? {
        //Diagram selected?
        if(currentDiagramIndex < 0 || currentDiagramIndex > getDiagramSheets(context).size - 1) {
            return null
        }

        //Return
        return getDiagramSheets(context)[currentDiagramIndex]
    }

    //Change Title of Collect Diagram Selection
    fun renameCollection(context: Context, name: String) {
        //Change Value
        getCollections(context)[currentCollectionIndex].title = name

        //Push Update
        replaceAndPersist(context)
    }

    //Change Title of Diagram Selection
    fun renameDiagram(context: Context, name: String) {
        //Change Value
        getDiagram(context)?.title = name

        //Push Update
        replaceAndPersist(context)
    }

    //Used to delete a collection
    fun deleteCollection(context: Context, collectionToDelete: DiagramCollection): Boolean {
        //Find and remove collection.
        for (collection in myProject.collections) {
            // Matching uses equals, so for data classes the first structurally equal collection is
            // the one removed. The selection indices are not adjusted after removal.
            if (collection == collectionToDelete) {
                //Find index
                val index = myProject.collections.indexOf(collection)

                //Delete and return
                myProject.collections.removeAt(index)
                return replaceAndPersist(context)
            }
        }

        //Return False
        return false
    }

    //Used to delete a diagram
    fun deleteDiagram(context: Context, diagramToDelete: DiagramSheet): Boolean {
        //Find and remove diagram sheet from collection
        for (collection in myProject.collections) {
            for (diagramSheet in collection.sheetList) {
                if (diagramSheet == diagramToDelete) {
                    //Find index
                    val cIndex = myProject.collections.indexOf(collection)
                    // Removal happens inside the loop, but the method returns right away, so the
                    // iteration never resumes after the list changes.
                    val dIndex = myProject.collections[cIndex].sheetList.indexOf(diagramSheet)

                    //Delete and return
                    myProject.collections[cIndex].sheetList.removeAt(dIndex)
                    return replaceAndPersist(context)
                }
            }
        }

        //Return False
        return false
    }

    // Save the current diagram's points and history index
    fun saveDiagramInformation(context: Context, pointData: ArrayList<PointData>, undoPointData: ArrayList<PointData>, widthOfDrawView: Int) {
        //Init has been created?
        if(!this::myProject.isInitialized)
            fetchProjectJSONDictionary(context)

        //Diagram selected?
        if (currentDiagramIndex > -1) {
            //History index is the number of points before the undone ones
            val undoCount = pointData.size

            //Append the undo/redo points to a copy, leaving the caller's list as it is
            val savedPointData = ArrayList(pointData)
            for(data in undoPointData)
                savedPointData.add(data)

            //Set Diagram Views
            myProject.widthOfDrawView = widthOfDrawView

            //Save
            myProject.collections[currentCollectionIndex].sheetList[currentDiagramIndex].pointData = savedPointData
            // This assumes the selected collection index is still valid. Only the diagram index is
            // checked above.
            myProject.collections[currentCollectionIndex].sheetList[currentDiagramIndex].historyIndex = undoCount

            //Push & Save Update
            replaceAndPersist(context)
        }
    }


    //MARK: - Project Backup
    //This is called to backup the current project.
    fun backupProject(context: Context, callBack: (Boolean)->Unit) {
        //Create form data: appKey=COLOR_SYSTEM_IPAD&action=sync&code=THE_USER_LICENCE_CODE&data=THE_APPS_CURRENT_DATA
        val currentProject = checkProjectForDrawViewWidth(context,
                fetchProjectJSONDictionary(context))
        val builder = GsonBuilder()
        val gson = builder.setPrettyPrinting().create()
        val currentProjectData = gson.toJson(currentProject)
        // The project JSON is URL encoded like the licence code, so '&', '+' or '%' in it arrive intact.
        val postData = "appKey=COLOR_SYSTEM_IPAD" +
                "&action=sync" +
                "&code=${encode(getLicenceCode(context))}" +
                "&data=${encode(currentProjectData)}"

        //Make API call
        MakeAPICallAsyncTask { callBackResult ->
            //Create object and check if the data is present; a body that is not JSON is a failure.
            val resultObject = jsonObjectOrNull(callBackResult)

            if (resultObject != null && resultObject.has("code")) {
                // The comparison is against the boxed Int 200. A "code" sent as the string "200",
                // or as a double like 200.0, would not match and would be reported as failure.
                if (resultObject["code"] == 200) {
                    callBack(true)
                    return@MakeAPICallAsyncTask
                }

                callBack(false)
            } else {
                callBack(false)
            }
        }.execute(postData)
    }



    //MARK: - Project Restore
    //Used to download the project from server.
    fun restoreProject(context: Context, callBack: (Boolean)->Unit) {
        //Setup request body for API call
        val postData = "appKey=COLOR_SYSTEM_IPAD" +
                "&action=download" +
                "&code=${encode(getLicenceCode(context))}"

        //Make API Call
        MakeAPICallAsyncTask { callBackResult ->
            //Handle Callback Result
            val result = handleRestoreProjectCallback(context, callBackResult)

            //Callback!
            callBack(result)
        }.execute(postData)
    }

    //Used to handle the callback of the restoreProject call above.
    //If restore is successful, project is reconstructed, and local JSON data is replaced.
    private fun handleRestoreProjectCallback(context: Context, callBackResult: String?): Boolean {
        //Create object and check if the data is present; a body that is not JSON is a failure.
        val resultObject = jsonObjectOrNull(callBackResult)
        // Only a response whose "code" field equals 200 and that also carries "data" is treated as
        // a restore. A missing response, a missing field or any other code returns false and
        // leaves the local project untouched.
        if (resultObject != null && resultObject.has("code") && resultObject.has("data") && resultObject["code"] == 200) {
            //Recreate project data!
            val data: ProjectJSONDictionary? = try {
                // The "data" field is parsed as a JSON string holding the whole project; data that
                // is not a project (Gson's JsonParseException) gives null.
                Gson().fromJson(resultObject.getString("data"), ProjectJSONDictionary::class.java)
            } catch (e: JsonParseException) {
                null
            }

            if (data != null) {
                //We have a successful back up! Replace and update the data!
                val recreatedProjectData = adjustDrawPointsForCurrentDrawWidth(context, data)

                //Update
                myProject = recreatedProjectData
                return replaceAndPersist(context)
            }

            //Was not able to reconstruct restored project. Returning.
            return false
        }else{
            return false
        }
    }


    //MARK: - Project View Size Handling
    // Method used for when a project is restored.
    //We compare this screen's width with the draw view width stored in the project,
    //then multiply both the x & y coordinates by that ratio.
    private fun adjustDrawPointsForCurrentDrawWidth(context: Context, projectData: ProjectJSONDictionary): ProjectJSONDictionary {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)

        //Determine the ratios between this device, and the device where the project
        //was created.
        val xAmount = displayMetrics.widthPixels.toFloat() / projectData.widthOfDrawView

        // The points are changed in place, so the object passed in is the same object that is
        // returned.
        for (collection in projectData.collections) {
            for (diagramSheet in collection.sheetList) {
                for (pointData in diagramSheet.pointData) {
                    for (point in pointData.pts) {
                        //Adjust and store points to new scale.
                        point.x *= xAmount
                        // Y is multiplied by the width ratio, not a height ratio, so drawings keep
                        // their aspect and scale uniformly.
                        point.y *= xAmount
                    }
                }
            }
        }

        return projectData
    }

    private fun checkProjectForDrawViewWidth(context: Context, projectData: ProjectJSONDictionary): ProjectJSONDictionary {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Set Width
        projectData.widthOfDrawView = displayMetrics.widthPixels

        return projectData
    }
}
