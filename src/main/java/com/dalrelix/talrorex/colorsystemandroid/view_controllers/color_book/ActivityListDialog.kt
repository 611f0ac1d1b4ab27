/*
 * Shows the current page's activities as a row of segment buttons above a list of actions for the
 * selected one, in a window sized by the caller. onCreate loads the activities, reads the size and
 * starting index from the intent extras, and builds the segments; choosing a segment recolors the
 * buttons and rebuilds the list. _indexForSelectedActivity is shared state: a position in
 * _activitiesForPage read by buildTableView and itemViewTapped alike. A tapped item either saves
 * to the project and refreshes, opens the video player, or returns a result to the caller and
 * finishes. A touch released outside the computed window bounds closes the dialog.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TableRow
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalrelix.talrorex.colorsystemandroid.misc.ActivityListItemTag
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.toBoolean
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ActivitiesController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.ActivityListItem
import com.dalrelix.talrorex.colorsystemandroid.models.PageActivity
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.video.VideoPlayer
import edu.talrorex.colorsystem.R
import kotlinx.android.synthetic.main.activity_list.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ActivityListDialog : AppCompatActivity() {
    /**
     * All activities for the page, including any titled Glossary Words; stays null when the
     * controller returns null, and then nothing is built.
     */
    private var _activitiesForPage: List<PageActivity>? = null
    /**
     * The row of segment buttons; selectActivitySegmentAt does nothing until setupSegments has set
     * it.
     */
    private var _tableRow: TableRow? = null
    /**
     * Window size in pixels from the extras; onTouchEvent also uses it as the area counted as
     * inside the dialog, and it stays 0 when no extras were passed.
     */
    private var _width: Int = 0
    private var _height: Int = 0
    /**
     * A position in _activitiesForPage, not the position of a button within the row.
     */
    private var _indexForSelectedActivity: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, as Android rejects window feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_list)

        val activities = ActivitiesController.findActivitiesForCurrentPage(this)
        // With a null result the dialog keeps its bare layout and every field keeps its default.
        if(activities != null) {
            _activitiesForPage = activities

            var layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            activityListWindowRecyclerView.setLayoutManager(layoutManager)

            var verticalSpaceItemDecoration = RVItemVerticalSpace()
            verticalSpaceItemDecoration.verticalSpacingDecoration(5)
            activityListWindowRecyclerView.addItemDecoration(verticalSpaceItemDecoration)

            // Bundle.getInt returns 0 for a missing key, so extras without "index" select position
            // 0.
            var passedIn = intent.extras

            if(passedIn != null) {
                _width = passedIn.getInt("width")
                _height = passedIn.getInt("height")
                _indexForSelectedActivity = passedIn.getInt("index")

                // Sizes the window in pixels; onTouchEvent assumes the window is centered at
                // exactly this size.
                this@ActivityListDialog.window.setLayout(_width, _height)
            }

            // Runs only after _activitiesForPage and the extras are read, since it uses both.
            setupSegments()
        }
    }

    override fun onResume() {
        super.onResume()

        SeatTime(this).logAction("ActivityListDialog.kt onResume()", "viewed activity list")

        // When SeatTime reports the session ended on close, it prompts once, then clears the flag
        // so later resumes skip the prompt.
        if(SeatTime(this).sessionEndedOnClose()) {
            SeatTime(this).promptSession(this, null)
            SeatTime(this).setSessionEndedOnClose(false)
        }

    }

    private fun setupSegments() {
        // The row gets the primary color, and its 2-pixel padding leaves that color showing around
        // the buttons.
        var tableRow = TableRow(this)
        tableRow.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
        tableRow.backgroundColor = ResourcesCompat.getColor(resources, R.color.primaryColor, null)
        tableRow.setPadding(2,2,2,2)

        activityListWindowTableLayout.isStretchAllColumns = true

        _activitiesForPage?.let {
            for (activity in it) {
                // "Glossary Words" gets no button, so button positions can differ from positions
                // in _activitiesForPage; each button's tag holds its activity's position there.
                if (activity.title != "Glossary Words") {
                    val segmentButton = Button(ContextThemeWrapper(this, R.style.activityButtonStyle), null, R.style.activityButtonStyle)
                    // indexOf gives the position of the first entry equal to this activity.
                    segmentButton.tag = it.indexOf(activity)
                    segmentButton.layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)

                    segmentButton.text = activity.title
                    // Width in scaled pixels: e.g. 1600 px at scaledDensity 2.0 gives 800, which
                    // is over 600, so the label grows to 20 sp.
                    val width = resources.displayMetrics.widthPixels / resources.displayMetrics.scaledDensity
                    if(width > 600) {
                        segmentButton.textSize = 20.toFloat()
                    }
                    segmentButton.setOnClickListener {
                        // The selected index is the activity's position in _activitiesForPage.
                        _indexForSelectedActivity = segmentButton.tag as Int
                        selectActivitySegmentAt(_indexForSelectedActivity)
                    }

                    tableRow.addView(segmentButton)
                }
            }

            _tableRow = tableRow

            // A "Glossary Words" entry has no segment, so the first segment is shown in its place.
            if (tableRow.findViewWithTag<Button>(_indexForSelectedActivity) == null && tableRow.childCount > 0) {
                _indexForSelectedActivity = tableRow.getChildAt(0).tag as Int
            }

            // Inserted at position 0 so the segment row sits above any other rows of the table.
            activityListWindowTableLayout.addView(tableRow, 0)

            selectActivitySegmentAt(_indexForSelectedActivity)
        }
    }

    /**
     * Matches index against each button's tag: with activities [A, Glossary Words, C], C is the
     * second button but has tag 2, so index 2 highlights it. The chosen button gets a primary
     * background and white text, and the others get the reverse.
     */
    private fun selectActivitySegmentAt(index: Int) {
        _tableRow?.let {
            val white = ResourcesCompat.getColor(resources, R.color.white, null)
            val primaryColor = ResourcesCompat.getColor(resources, R.color.primaryColor, null)

            val segmentCount = it.childCount
            for(i in 0 until segmentCount) {
                val activityButton = it.getChildAt(i) as Button
                if (activityButton.tag == index) {
                    activityButton.backgroundColor = primaryColor
                    activityButton.textColor = white
                } else {
                    activityButton.backgroundColor = white
                    activityButton.textColor = primaryColor
                }
            }

            // The list is rebuilt on every call, even when the same segment is chosen again.
            buildTableView()
        }
    }

    /**
     * Rebuilds the action list from scratch for the selected activity and swaps in a new adapter,
     * so completion and long-answer states reflect the saved project after each change.
     */
    private fun buildTableView() {
        _activitiesForPage?.let {
            // The index is a segment's activity, so this throws only when the page has no segment
            // and the index from the extras is past the end of the list.
            val currentActivity = it[_indexForSelectedActivity]

            var activityListItems = mutableListOf<ActivityListItem>()

            // A null result from toBoolean counts as false.
            var showBegin = currentActivity.showBegin.toBoolean() ?: false
            var showComplete = currentActivity.showComplete.toBoolean() ?: false
            val showShare = currentActivity.showShare.toBoolean() ?: false

            var canCorrect = currentActivity.canCorrect?.toBoolean() ?: false
            var canShowAnswers = currentActivity.canShowAnswers?.toBoolean() ?: false

            // Counts as not completed when the project has no record for this activity.
            val activityIsComplete =
                    ProjectController.getProjectActivityFor(this, currentActivity.guid)
                            ?.completed ?: false

            val completeString =
                    if (activityIsComplete) getString(R.string.activity_completed) else getString(
                            R.string.mark_activity_as_complete
                    )

            // Items are added in a fixed order: begin, complete, check with its percentage, long
            // answers with show answers, share, then one per video input.
            if (showBegin) { activityListItems.add(ActivityListItem(getString(R.string.begin_activity), ActivityListItemTag.ACTIVITY_ACTION_BEGIN, false, null, null, currentActivity.guid)) }
            if (showComplete) { activityListItems.add(ActivityListItem(completeString, ActivityListItemTag.ACTIVITY_ACTION_COMPLETE, activityIsComplete, null, null, currentActivity.guid)) }

            if (canCorrect) {
                activityListItems.add(ActivityListItem(getString(R.string.check_answers), ActivityListItemTag.ACTIVITY_ACTION_CHECK, false, null, null, currentActivity.guid))
                val percentComplete = ProjectController.getCompletionPercentageOfActivity(this, currentActivity)
                // A null percentage shows as blank text, while 40 shows as "40%".
                val percentCompleteText = if (percentComplete == null) "" else "$percentComplete%"
                activityListItems.add(ActivityListItem(getString(R.string.percent_complete), ActivityListItemTag.ACTIVITY_PASSIVE_PERCENT, false, null, percentCompleteText, currentActivity.guid))
            }

            if (canShowAnswers) {
                val longAnswersCorrect =
                        ProjectController
                                .areLongAnswersCorrectForActivity(this, currentActivity)

                val longAnswersString =
                        if (longAnswersCorrect) getString(R.string.long_answers_correct) else getString(
                                R.string.mark_long_answers_complete
                        )

                activityListItems.add(ActivityListItem(longAnswersString, ActivityListItemTag.ACTIVITY_MARK_LONG_ANSWERS_COMPLETE, longAnswersCorrect, null, null, currentActivity.guid))
                activityListItems.add(ActivityListItem(getString(R.string.show_answers), ActivityListItemTag.ACTIVITY_SHOW_ANSWERS, false, null, null, currentActivity.guid))
            }

            if(showShare) {
                activityListItems.add(ActivityListItem(getString(R.string.share_activity), ActivityListItemTag.ACTIVITY_ACTION_EXPORT, false, null, null, currentActivity.guid))
            }

            // Each input of type video adds its own item, labelled with the input's label and
            // carrying input.default.
            currentActivity.inputs?.let {
                for (input in it) {
                    if (input.type == "video") {
                        activityListItems.add(ActivityListItem((getString(R.string.play_video)) + " " + input.label, ActivityListItemTag.ACTIVITY_ACTION_WATCH_VIDEO, false, input.default, null, currentActivity.guid))
                    }
                }
            }

            // A fresh adapter replaces the old one each time, and it receives this dialog.
            var adapter = ActivityListRecyclerViewAdapter(activityListItems, this@ActivityListDialog)
            activityListWindowRecyclerView.adapter = adapter
        }

    }

    /**
     * Acts on a tapped item for the activity at _indexForSelectedActivity. Five tags return a
     * result and close; marking complete stays open and rebuilds the list; a video opens the
     * player above the dialog; the percent row does nothing.
     */
    fun itemViewTapped(item: ActivityListItem) {
        _activitiesForPage?.let {
            val currentActivity = it[_indexForSelectedActivity]
            when (item.tag) {
                ActivityListItemTag.ACTIVITY_ACTION_BEGIN -> {
                    val returnIntent = Intent()
                    returnIntent.putExtra("beginActivity", true)
                    // Every result here uses RESULT_FIRST_USER + 1 and differs only in its extra:
                    // true for begin, long answers and share, and the activity guid for check and
                    // show answers.
                    setResult(Activity.RESULT_FIRST_USER + 1, returnIntent)
                    finish()
                }
                ActivityListItemTag.ACTIVITY_ACTION_COMPLETE -> {
                    ProjectController
                            .markActivityAsComplete(this, currentActivity.guid)
                    buildTableView()
                }
                ActivityListItemTag.ACTIVITY_ACTION_CHECK -> {
                    val returnIntent = Intent()
                    returnIntent.putExtra("checkAnswers", item.activityGuid)
                    setResult(Activity.RESULT_FIRST_USER + 1, returnIntent)
                    finish()
                }
                ActivityListItemTag.ACTIVITY_MARK_LONG_ANSWERS_COMPLETE -> {
                    // Unlike the other returning actions, this one writes to the project before
                    // closing.
                    ProjectController
                            .markLongAnswersCorrectForCurrentPage(this, currentActivity.guid)
                    val returnIntent = Intent()
                    returnIntent.putExtra("markLongAnswersComplete", true)
                    setResult(Activity.RESULT_FIRST_USER + 1, returnIntent)
                    finish()
                }
                ActivityListItemTag.ACTIVITY_SHOW_ANSWERS -> {
                    val returnIntent = Intent()
                    returnIntent.putExtra("showLongAnswers", item.activityGuid)
                    setResult(Activity.RESULT_FIRST_USER + 1, returnIntent)
                    finish()
                }
                ActivityListItemTag.ACTIVITY_ACTION_EXPORT -> {
                    val returnIntent = Intent()
                    returnIntent.putExtra("shareActivity", true)
                    setResult(Activity.RESULT_FIRST_USER + 1, returnIntent)
                    finish()
                }
                ActivityListItemTag.ACTIVITY_ACTION_WATCH_VIDEO -> {
                    val videoIntent = Intent(this, VideoPlayer::class.java)
                    videoIntent.putExtra("videoFileTag", item.videoTag)
                    startActivity(videoIntent)
                }
                // The percent row is display only.
                ActivityListItemTag.ACTIVITY_PASSIVE_PERCENT -> {}
            }
        }
    }

    /**
     * Only touches that no view consumed reach this method. A release outside a _width by _height
     * rectangle centered on the screen and shifted down 30 pixels closes the dialog. On a
     * 1080x1920 screen with an 800x1000 dialog, x must lie between 140 and 940 and y between 490
     * and 1490.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val dm = DisplayMetrics()

        val wm: WindowManager = windowManager
        wm.defaultDisplay.getMetrics(dm)

        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels

        val dialogTopX = (screenWidth - _width) / 2
        val dialogTopY = (screenHeight - _height) / 2 + 30

        if(event.action == MotionEvent.ACTION_UP) {
            if((event.rawX > (_width + dialogTopX) || event.rawX < dialogTopX)) {
                finish()
                return true
            }

            if((event.rawY > (_height + dialogTopY) || event.rawY < dialogTopY)) {
                finish()
                return true
            }
        }

        // Touches inside the bounds and all non-release events get the default handling.
        return super.onTouchEvent(event)
    }

}
