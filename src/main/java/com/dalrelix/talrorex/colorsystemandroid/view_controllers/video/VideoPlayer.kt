/*
 * Plays the single video named by the "videoFileTag" intent extra. It uses the downloaded copy
 * when it is complete and otherwise streams from R.string.video_url followed by the tag and
 * ".mp4". onCreate wires the VideoView listeners and controller, then showVideo sets the source,
 * adds an optional WebVTT subtitle track and starts playback. onPause saves the playback position
 * and onPrepared seeks back to it. A playback error removes any cached file for the tag and closes
 * the activity once the alert is dismissed.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.video

import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWithCallback
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.VideoDownloadController

import edu.talrorex.colorsystem.R

import kotlinx.android.synthetic.main.activity_video_player.*

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

class VideoPlayer: AppCompatActivity(), MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{

    private var _videoFileTag:String? = null
    /**
     * Milliseconds into the video, saved in onPause; 0 means play from the start.
     */
    private var _position:Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        setOrientation(false)

        val intent = this.intent
        val extras = intent.extras
        if(extras != null) {
            _videoFileTag = extras.getString("videoFileTag")
        }

        // finish() does not end this method, so setup still runs; showVideo returns early when the
        // tag is null.
        if(_videoFileTag == null){
            Toast.makeText(this, "there was a problem sending videoTAG to video player", Toast.LENGTH_LONG).show()
            finish()
        }
        videoPlayerVideoView.setOnErrorListener(this)
        videoPlayerVideoView.setOnPreparedListener(this)
        val controller = MediaController(this)
        videoPlayerVideoView.setMediaController(controller)

        videoPlayerVideoView.requestFocus()

        showVideo()
    }

    override fun onPause() {
        super.onPause()
        _position = videoPlayerVideoView.currentPosition
    }


    override fun onDestroy() {
        super.onDestroy()
        videoPlayerVideoView.suspend()
    }

    override fun onPrepared(mp: MediaPlayer?) {
        videoPlayerProgressBar.visibility = ProgressBar.INVISIBLE
        mp?.setVolume(100F, 100F)
        videoPlayerVideoView.seekTo(_position)
        // A nonzero position was saved by onPause, so the video is left paused at that point; at 0
        // it starts playing.
        if (_position==0){
            videoPlayerVideoView.start()
        } else {
            videoPlayerVideoView.pause()
        }
    }

    override fun onError(mp: MediaPlayer?, errorType: Int, extraCode: Int): Boolean {
        // With no tag, returning false leaves the error unhandled, so the player falls back to its
        // default error handling.
        _videoFileTag ?: return false

        //  delete video from cache if it exists
        if(VideoDownloadController.getVideoFile(this, _videoFileTag!!).exists()){
            VideoDownloadController.deleteVideoWithTag(this, _videoFileTag!!)
        }
        val title = getString(R.string.uh_oh)
        val message = getString(R.string.error_playing_video)

        showDismissAlertWithCallback(title, message){
            finish()
        }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        return true
    }

    private fun showVideo(){
        videoPlayerProgressBar.visibility = ProgressBar.VISIBLE
        _videoFileTag ?: return
        try {
            val videoPath: String
            // A complete download plays from the device; in any other case the video streams from
            // the URL.
            if (VideoDownloadController.isVideoDownloadComplete(this, _videoFileTag!!)) {
                //  play cached video
                val videoFile = VideoDownloadController.getVideoFile(this, _videoFileTag!!)
                val uri = Uri.fromFile(videoFile)
                videoPlayerVideoView.setVideoURI(uri)
                videoPath = videoFile.absolutePath
            } else {
                // For tag "intro" this gives the video_url string followed by "intro.mp4".
                val videoURL = this.getString(R.string.video_url) + _videoFileTag!! + ".mp4"
                val uri = Uri.parse(
                        videoURL
                )
                videoPlayerVideoView.setVideoURI(uri)
                videoPath = videoURL
            }

            // The subtitle path is built from whichever path was chosen above.
            videoPlayerVideoView.addSubtitleSource(
                    getSubtitleSource(videoPath),
                    MediaFormat.createSubtitleFormat("text/vtt", Locale.ENGLISH.language)
            )
            videoPlayerVideoView.start()
        } catch (e:Error){
        }
    }

    private fun getSubtitleSource(filepath: String):InputStream?{
        // Replaces everything after the last dot with "vtt": "/files/intro.mp4" becomes
        // "/files/intro.vtt". The result is checked as a local File, so only a subtitle file
        // stored on the device is used.
        val subtitlesPath = filepath.substring(0, filepath.lastIndexOf('.')) + ".vtt"
        val subtitleFile = File(subtitlesPath)
        if (!subtitleFile.exists()) {
            Log.d("devTag", "no close caption file $subtitlesPath")
            return null
        }

        var inputStream:FileInputStream? = null
        try {
            inputStream= FileInputStream(subtitleFile)
        } catch(e:Exception){
            Log.d("devTag", "exception $e")
        }
        // Null when the file is missing or could not be opened; the caller passes it to
        // addSubtitleSource as it is.
        return inputStream
    }
}
