/*
 * Lists the videos passed in through the intent extras and lets the user delete a downloaded one
 * by swiping its row and confirming. onCreate reads the Parcelable list stored under
 * "arrayListOfVideo"; if that list is missing or empty, it shows an alert whose dismissal finishes
 * the activity. onStart checks that external storage can be written to. Unless preferences record
 * that permission was both asked for and granted, it goes through askForExternalStoragePermission,
 * and onRequestPermissionsResult writes the outcome to the same preferences. On resume, a seat
 * time action is logged, and the session prompt is shown once if the previous session ended on
 * close.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.video

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.misc.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.SwipeToDeleteCallback
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWith
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWithCallback
import com.dalrelix.talrorex.colorsystemandroid.misc.showYesNoAlertWithYesCallback
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.VideoDownloadController
import com.dalrelix.talrorex.colorsystemandroid.models.Video
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime

import edu.talrorex.colorsystem.R

import kotlinx.android.synthetic.main.activity_downloads_toc.*

class DownloadsTOC : AppCompatActivity() {

    // Starts empty and is replaced only by a non-null list from the intent; its size decides
    // whether the list is shown or the screen closes.
    private var _videoArray : ArrayList<Video> = arrayListOf()
    // buildRecyclerView replaces this, and the swipe callback reads the field when the user
    // answers, so deletions go to whichever adapter is current at that moment.
    var _recyclerViewAdapter : DownloadsTOCRecyclerViewAdapter? = null
    // Kept so a rebuild can detach the previous helper before attaching a new one, which leaves a
    // single swipe handler on the RecyclerView.
    private var _itemTouchHelper : ItemTouchHelper? = null

    // Created with this activity when the field is initialized, before onCreate runs; onResume is
    // where it is used.
    private var seatTime : SeatTime = SeatTime(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads_toc)

        // isTablet is a boolean resource, so its value comes from the resource qualifiers that
        // match the device.
        val layoutIsTablet = resources.getBoolean(R.bool.isTablet)
        if (layoutIsTablet) {
            setOrientation(true)
        } else if (!layoutIsTablet) {

            setOrientation(false)
        }

        title = getString(R.string.downloadExplanation)

        downloadsTOCRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val verticalDecoration = RVItemVerticalSpace()
        // Adds a vertical gap of 10, in whatever unit RVItemVerticalSpace uses, between list rows.
        verticalDecoration.verticalSpacingDecoration(10)
        downloadsTOCRecyclerView.addItemDecoration(verticalDecoration)

        //see if there is bundle data
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // getParcelableArrayList returns null when the key is absent, and in that case the
            // empty default list stays in place.
            val videoArrayList = extras.getParcelableArrayList<Video>("arrayListOfVideo")
            if (videoArrayList != null) {
                _videoArray = videoArrayList
            }
        }

        // An absent list and an empty list both lead to the alert; finish() runs only when the
        // user dismisses it.
        if (_videoArray.size > 0) {
            //populate view
            buildRecyclerView(_videoArray)
        } else {
            //need to alert and go back
            showDismissAlertWithCallback(getString(R.string.uh_oh), getString(R.string.problem_loading_videos)) { finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val sharedPref: SharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // The request is skipped only when both flags are true. For example, asked=true with
        // granted=false after an earlier denial still leads to askForExternalStoragePermission on
        // every start. If storage cannot be written to at all, only an alert is shown.
        if (VideoDownloadController.canWriteToExternalHardDrive()) {

            if (!sharedPref.getBoolean(getString(R.string.hasBeenAskedForExternalStoragePermission), false) ||
                    !sharedPref.getBoolean(getString(R.string.hasGivenPermissionForExternalStorage), false)) {
                askForExternalStoragePermission()
            }
        } else {
            //No External hard drive installed...
            showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.no_external_hard_drive))
        }
    }

    override fun onResume() {
        super.onResume()

        //Set the seat time data
        seatTime.logAction("DownloadsTOC.kt onResume()", "viewed downloads")

        // The flag is cleared after prompting, so the prompt appears once per ended session and
        // not on every resume.
        if (seatTime.sessionEndedOnClose()){
            seatTime.promptSession(this, null)
            seatTime.setSessionEndedOnClose(false)
        }
    }

    private fun askForExternalStoragePermission() {
        //This asks for external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Nothing happens when the system already reports the permission as granted, even if
            // the preference flags say otherwise.
            val sharedPref: SharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            //assume user hasn't been asked yet
            // but if they have been asked before but need a reminder...
            if (!sharedPref.getBoolean(getString(R.string.hasBeenAskedForExternalStoragePermission), false))
                // The request code must match the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            else {
                // Explain to the user why storage access is needed
                showDismissAlertWithCallback(getString(R.string.uh_oh), getString(R.string.explanation_for_request_permission_VIDEOS)) {
                    // In this branch the system request is made only after the user dismisses the
                    // explanation alert.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty result array means the request was interrupted without an answer, and
                // it is handled like a denial by closing the screen.
                if (grantResults.isNotEmpty()) {

                    val sharedPref: SharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

                    //They have been asked
                    with (sharedPref.edit()) {
                        // This is written for any answer, so a later request from onStart first
                        // shows the explanation alert.
                        putBoolean(getString(R.string.hasBeenAskedForExternalStoragePermission), true)
                        apply()
                    }

                    // Only the first result is checked, which matches the single permission in the
                    // request.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        with (sharedPref.edit()) {
                            putBoolean(getString(R.string.hasGivenPermissionForExternalStorage), true)
                            apply()
                        }

                    } else {
                        //Permission denied
                        with (sharedPref.edit()) {
                            // A denial stores false and then closes this screen, so the list is
                            // never used without storage access.
                            putBoolean(getString(R.string.hasGivenPermissionForExternalStorage), false)
                            apply()
                        }

                        //user said no - go back to toc
                        finish()
                    }
                } else {

                    //user said no - go back to toc
                    finish()
                }
            }
        }
    }

    private fun buildRecyclerView(dataList: ArrayList<Video>) {
        //detach any old swipe handler
        _itemTouchHelper?.attachToRecyclerView(null)
        // The old helper is detached on the line above before this reference is dropped; otherwise
        // two helpers could both handle swipes on the same list.
        _itemTouchHelper = null

        // The adapter gets the application context, not the activity.
        _recyclerViewAdapter = DownloadsTOCRecyclerViewAdapter(dataList, applicationContext)
        downloadsTOCRecyclerView.adapter = _recyclerViewAdapter

        //Swipe to delete a downloaded video after confirmation
        val swipeCallback = object : SwipeToDeleteCallback(this) {
            // The row has already moved out of view when this runs; the confirmation alert decides
            // whether it is removed or restored.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                this@DownloadsTOC.showYesNoAlertWithYesCallback(getString(R.string.cant_watch_offline), getString(R.string.are_you_sure_delete_video)) { decision ->
                    if (decision) {
                        // Uses the holder's adapter position at the moment the user answers, not
                        // at the moment of the swipe.
                        _recyclerViewAdapter?.deleteVideoAt(viewHolder.adapterPosition)
                    } else {
                        // Declining rebinds the swiped row so it is drawn back in place instead of
                        // staying blank.
                        _recyclerViewAdapter?.notifyItemChanged(viewHolder.adapterPosition)
                    }
                }
            }
        }

        // The helper is created after the adapter is set, and attaching it to the RecyclerView
        // turns on swipe handling for every row.
        _itemTouchHelper = ItemTouchHelper(swipeCallback)
        _itemTouchHelper?.attachToRecyclerView(downloadsTOCRecyclerView)
    }
}
