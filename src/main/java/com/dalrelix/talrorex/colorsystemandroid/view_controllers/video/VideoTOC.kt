/*
 * Shows a list of videos gathered from the parsed activities dictionary, and opens a player for a
 * tapped video or a downloads screen from the toolbar. onCreate prepares the RecyclerView and
 * usually calls loadData. loadData tries the stored parse first, fetches and reparses once if that
 * fails, and hands the result to buildRecyclerView. That method collects the video inputs, sorts
 * them, appends the end credits and installs a VideoTOCRecyclerViewAdapter, whose rows call back
 * into videoItemViewTapped. The _canSegue flag is shared by both navigation paths and is set true
 * again in onResume.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.video

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWith
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ActivitiesController
import com.dalrelix.talrorex.colorsystemandroid.models.ActivitiesJSONDictionary
import com.dalrelix.talrorex.colorsystemandroid.models.Video
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import edu.talrorex.colorsystem.R

class VideoTOC : AppCompatActivity() {

    /**
     * Blocks a second navigation from repeated taps until onResume sets it true again after the
     * started activity returns.
     */
    private var _canSegue = true
    /**
     * Replaced by buildRecyclerView; if loadData never ran, it stays empty and the downloads
     * screen receives an empty list.
     */
    private var _videoArray = ArrayList<Video>()
    private val seatTime = SeatTime(this)

    /* * * * * * * * *
    LIFECYCLE
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_toc)

        /* * * *
        Setup
         */

        // based on tablet, set whether screen can be rotated
        val isTablet: Boolean = resources.getBoolean(R.bool.isTablet)
        when (isTablet) {
            true -> setOrientation(true)
            false -> setOrientation(false)
        }

        title = getString(R.string.videos)

        findViewById<RecyclerView>(R.id.videoTOCRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Add padding between items in RecyclerView
        val recyclerViewItemDecorator = RVItemVerticalSpace()
        recyclerViewItemDecorator.verticalSpacingDecoration(10)
        val rv: RecyclerView = findViewById(R.id.videoTOCRecyclerView)
        rv.addItemDecoration(recyclerViewItemDecorator)

        /* * * *
        Conditional load viewController based on phone and orientation
        When: phone on first creation
        Action: only run loadData in landscape orientation
         */

        if (!isTablet && savedInstanceState == null) {
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                }
                Configuration.ORIENTATION_LANDSCAPE -> loadData()
            }
        } else {
            loadData()
        }
    }

    // Inflate the toolbar and add it to the Nav bar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.toolbar_button_video_toc_downloads, menu)
        return true
    }

    // Add functionality to toolbar button tap events
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            if (!_canSegue) {
                // Returning false while a segue is pending leaves the tap unhandled.
                false
            } else when (item.itemId) {
                R.id.action_segue_to_downloads -> {
                    _canSegue = false

                    val intent = Intent(this, DownloadsTOC::class.java)
                    // The list travels as a parcelable extra, so Video must implement Parcelable;
                    // it holds whatever buildRecyclerView last stored.
                    intent.putParcelableArrayListExtra("arrayListOfVideo", _videoArray)
                    startActivity(intent)
                    true
                }

                // If we got here, the user's action was not recognized.
                else -> false
            }

    /* * * * *
    Load's activity dictionary containing video asset information
     */
    private fun loadData() {
        val activityDict: ActivitiesJSONDictionary? = ActivitiesController.fetchParsedActivityDictionary(this)
        if (activityDict == null) {
            // Fetch the activities, then try parsing them again
            ActivitiesController.fetchActivitiesDictionary(this)
            val secondaryActivityDict: ActivitiesJSONDictionary? = ActivitiesController.fetchParsedActivityDictionary(this)
            if (secondaryActivityDict != null) {
                buildRecyclerView(secondaryActivityDict)
            } else {
                // Alert user couldn't load data
                val uhOh: String = getString(R.string.uh_oh)
                val problemLoading: String = getString(R.string.problem_loading_color_system_activities)
                this.showDismissAlertWith(uhOh, problemLoading)
            }
        } else {
            buildRecyclerView(activityDict)
        }
    }

    override fun onResume() {
        super.onResume()

        // Allows navigation again each time this screen returns to the foreground.
        _canSegue = true

        // SeatTime
        seatTime.logAction("VideoTOC.kt onResume()", "viewed videos list")

        // if onPause() prompted this change...
        if (seatTime.sessionEndedOnClose()) {
            // The flag is cleared after the prompt so the same ended session does not prompt again
            // on the next resume.
            seatTime.promptSession(this, null)
            seatTime.setSessionEndedOnClose(false)
        }
    }


    /* * * * * * * * *
    HELPERS
     */

    /* * * * * *
    Builds the video list using ActivitiesJSONDictionary data
     */
    private fun buildRecyclerView(dataList: ActivitiesJSONDictionary) {
        val videoArray = ArrayList<Video>()
        for ( activityArrayForScreenAction in dataList.activities.values) {
            for (activity in activityArrayForScreenAction) {
                // Activities without inputs are skipped. Each input of type video becomes a Video
                // of its label and default value, and contains drops repeats, so Video's equality
                // decides what counts as a duplicate.
                if (activity.inputs != null && activity.inputs.isNotEmpty()) {
                    for (input in activity.inputs) {
                        if (input.type == "video") {
                            val vid = Video(input.label, input.default)
                            if (!videoArray.contains(vid)) {
                                videoArray.add(vid)
                                Log.d("devTag", vid.fileTag)
                            }
                        }
                    }
                }
            }
        }

        val endCredits = Video(getString(R.string.end_credits), "End_credits_004+-+Cellular")

        if (videoArray.size > 1) {
            // Sorting by label fixes the order whatever the map's iteration order, e.g. labels C,
            // A, B become A, B, C.
            videoArray.sortBy { it.label } // need to sort array alphabetically or videos not in order
        }

        // Appended after the sort so the end credits always sit last, whatever its label.
        videoArray.add(endCredits)
        _videoArray = videoArray

        if (videoArray.size == 0) {
            val uhOh: String = getString(R.string.uh_oh)
            val problemLoading: String = getString(R.string.problem_loading_videos)
            this.showDismissAlertWith(uhOh, problemLoading)
        }

        val adapter = VideoTOCRecyclerViewAdapter(videoArray, this)
        findViewById<RecyclerView>(R.id.videoTOCRecyclerView).adapter = adapter
    }

    /**
     * Called from adapter rows; only the fileTag is sent to VideoPlayer, under the videoFileTag
     * key.
     */
    fun videoItemViewTapped(video: Video) {
        if (!_canSegue) {
            return
        }
        _canSegue = false

        // SeatTime
        seatTime.logAction("VideoTOC.kt videoItemViewTapped(video)", "watching video called ${video.label}")

        val intent = Intent(this, VideoPlayer::class.java)
        intent.putExtra("videoFileTag", video.fileTag)
        startActivity(intent)
    }
}
