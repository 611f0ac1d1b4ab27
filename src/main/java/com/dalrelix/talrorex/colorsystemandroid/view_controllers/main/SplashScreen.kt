/*
 * Shows a trailer video and two buttons while activity, chapter and project data are fetched and
 * first-run preferences are seeded on a background thread. onStart calls showVideo, which plays a
 * downloaded copy of the trailer if there is one and otherwise streams it. onPrepared then hides
 * the progress bar and seeks to the saved position. onStop saves that position and suspends
 * playback, so the next onStart loads the video again and onPrepared resumes at the saved spot,
 * paused. The _canSegue flag lets one button press leave the screen, and onResume sets it again.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ActivitiesController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ChaptersController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.GoogleVersionControl
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.VideoDownloadController
import com.dalrelix.talrorex.colorsystemandroid.models.Video

import edu.talrorex.colorsystem.R

import kotlinx.android.synthetic.main.activity_splash_screen.*

import org.jetbrains.anko.doAsync

class SplashScreen : AppCompatActivity(), MediaPlayer.OnPreparedListener, View.OnClickListener {

    /**
     * Playback position in milliseconds, saved by onStop; 0 means the video starts from the
     * beginning and plays on its own in onPrepared.
     */
    private var _position: Int = 0
    /**
     * The first button press clears this, so a second tap cannot start another activity before the
     * next screen appears; onResume sets it back to true when the user returns.
     */
    private var _canSegue : Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        setOrientation(true)
        GoogleVersionControl.checkVersion(this)

        // The data loading and preference setup run off the main thread, so the listener and video
        // setup below go ahead without waiting for them.
        doAsync {
            ActivitiesController.fetchActivitiesDictionary(applicationContext)
            ChaptersController.fetchChaptersDictionary(applicationContext)
            ProjectController.fetchProjectJSONDictionary(applicationContext)

            // This runs after the three fetches, on the same background thread.
            setAppValues()
        }

        splashScreenGetStartedButton.setOnClickListener(this)
        splashScreenLearnMoreButton.setOnClickListener(this)

        splashScreenVideoView.setOnPreparedListener(this)

        // The MediaController gives the user playback controls on top of the VideoView.
        val mediaController = MediaController(this)
        splashScreenVideoView.setMediaController(mediaController)
        splashScreenVideoView.requestFocus()
    }

    override fun onStart() {
        super.onStart()

        showVideo()
    }

    override fun onResume() {
        super.onResume()

        _canSegue = true
    }

    // Released at stop, so onStart's showVideo loads it again.
    override fun onStop() {
        super.onStop()

        _position = splashScreenVideoView.currentPosition

        splashScreenVideoView.suspend()
    }

    override fun onPrepared(mp: MediaPlayer?) {
        mp?.setVolume(100f, 100f)
        splashScreenVideoProgressBar.visibility = View.INVISIBLE
        // On a fresh load _position is 0, so playback starts from the beginning. After a stop
        // with, say, 12000 saved, the video resumes near 12 s but paused, so it does not restart
        // by itself when the user comes back.
        splashScreenVideoView.seekTo(_position)

        if (_position == 0) {
            splashScreenVideoView.start()
        } else {
            splashScreenVideoView.pause()
        }

        splashScreenVideoView.visibility = View.VISIBLE
    }

    private fun setAppValues() {
        //If first time, set color to blue and last viewed page to 1
        //Otherwise, don't
        val sharedPref: SharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // 0 is the "not set" default here, so a stored color that equals 0 is also treated as
        // unset and replaced with blue.
        val defaultColor: Int = sharedPref.getInt(getString(R.string.book_input_color_shared_preference), 0)
        if (defaultColor == 0) {
            val blueColor = ResourcesCompat.getColor(resources, R.color.colorPickerBlue, null)
            with (sharedPref.edit()) {
                putInt(getString(R.string.book_input_color_shared_preference), blueColor)
                apply()
            }
        }

        // -5 marks a missing value, and only then is page 1 written; a saved page such as 7 is
        // kept on later launches.
        val lastPageViewed = sharedPref.getInt(getString(R.string.last_viewed_color_book_page), -5)
        if (lastPageViewed == -5) {
            with (sharedPref.edit()) {
                putInt(getString(R.string.last_viewed_color_book_page), 1)
                apply()
            }
        }

        // Unlike the two values above, this flag is set back to false on every launch, whatever it
        // held before.
        with (sharedPref.edit()) {
            putBoolean(getString(R.string.has_seen_color_map_information), false)
            apply()
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            splashScreenGetStartedButton -> {
                if (_canSegue){
                    _canSegue = false

                    // The login state is read from preferences at the moment of the tap; a missing
                    // value counts as not logged in.
                    val isUserLoggedIn = checkIfLoggedIn()

                    if (isUserLoggedIn) {
                        startActivity(Intent(this, MainMenu::class.java))
                    } else {
                        startActivity(Intent(this, LoginScreen::class.java))
                    }
                }


            }
            splashScreenLearnMoreButton -> {
                if (_canSegue){
                    _canSegue = false

                    // The page opens in whatever app handles ACTION_VIEW for this URI; the
                    // "new_window" extra just travels along in the intent's bundle.
                    val url = "https://school.example/"
                    val webpage = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, webpage)
                    val extras = Bundle()
                    extras.putBoolean("new_window", true)
                    intent.putExtras(extras)
                    startActivity(intent)

                }
            }
        }
    }

    private fun showVideo(){
        splashScreenVideoProgressBar.visibility = View.VISIBLE

        val trailerVideo: Video = Video(getString(R.string.color_system_trailer), "JPMS_Trailer-250_kb_auto_kf_15fps_512x288")

        //Play the downloaded trailer if available, otherwise stream it
        if (VideoDownloadController.isVideoDownloadComplete(this, trailerVideo.fileTag)) {
            val videoFile = Uri.fromFile(VideoDownloadController.getVideoFile(this, trailerVideo.fileTag))
            splashScreenVideoView.setVideoURI(videoFile)
        } else {
            // The streaming URL is the base URL string resource with the file tag and ".mp4"
            // appended.
            val url: String = getString(R.string.video_url) + trailerVideo.fileTag + ".mp4"
            val webpage = Uri.parse(url)
            splashScreenVideoView.setVideoURI(webpage)
        }

        // start() is called before preparation finishes; onPrepared then decides, based on
        // _position, whether playback continues or stays paused.
        splashScreenVideoView.start()
    }

    private fun checkIfLoggedIn(): Boolean {
        val sharedPref: SharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        return sharedPref.getBoolean(getString(R.string.is_logged_in), false)
    }
}
