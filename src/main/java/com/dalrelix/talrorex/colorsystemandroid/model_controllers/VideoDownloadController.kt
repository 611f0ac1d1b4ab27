/*
 * Downloads tagged videos into the app's external files directory, several at once, and reports to
 * one registered listener. Each tag is appended to build the file name, the URL and the
 * preferences key, and each running task is kept in _videoDownloadQue with its tag. Results and
 * progress reach the listener with the list position the caller passed in, so the caller can
 * update that row. A download counts as complete when the file's length equals the size stored
 * under the tag's key.
 */
package com.dalrelix.talrorex.colorsystemandroid.model_controllers

import android.Manifest
import android.content.Context
import android.os.Environment
import androidx.core.content.ContextCompat
import com.dalrelix.talrorex.colorsystemandroid.misc.AssetDownloadStatus
import edu.talrorex.colorsystem.R
import edu.talrorex.shorthaircuttingsystem.api_calls.PullDownAssetAsyncTask
import java.io.File
import java.net.URL

object VideoDownloadController: PullDownAssetAsyncTask.PullDownAsyncTaskProgressInterface {

	/**
	 * Only one listener at a time; all callbacks are skipped while it is null, so removeListener
	 * simply silences them.
	 */
	internal var _listener: VideoDownLoadInterface? = null
	fun setListener(listener: VideoDownLoadInterface){
		_listener = listener
	}
	fun removeListener(){
		_listener = null
	}

	/**
	 * Holds one entry per tag, since downloadVideo cancels and removes an existing task for the
	 * tag before adding a new one.
	 */
	private val _videoDownloadQue: ArrayList<AsyncQueItem> = arrayListOf()

    /**
     * The key is the video_file_size text plus the tag; e.g. 30,000,000 of an expected 60,000,000
     * bytes gives 50, and an unknown size gives 0.
     */
    fun getDownloadPercentage(fileLength: Long, context: Context, fileTag: String): Int {
        val preferenceFile = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val expectedFileSize = preferenceFile.getLong(context.getString(R.string.video_file_size) + fileTag, -1000)
        if (expectedFileSize <= 0) { return 0 }
	    val percentDownloaded = fileLength.toFloat() / expectedFileSize.toFloat()
        return (percentDownloaded * 100).toInt()
    }

    fun deleteVideoWithTag(context: Context, fileTag: String) {
        if (!canWriteToExternalHardDrive()) { return }
        val file = getVideoFile(context, fileTag)
        file.delete()
    }

    fun isVideoDownloadComplete(context: Context, fileTag: String): Boolean {
        if (!canWriteToExternalHardDrive()) { return false }
        val preferenceFile = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val expectedFileSize = preferenceFile.getLong(context.getString(R.string.video_file_size) + fileTag, -1000)
        if (expectedFileSize <= 0) { return false }

        val videoFile = getVideoFile(context, fileTag)

        return videoFile.length() == expectedFileSize
    }

	fun getVideoFile(context: Context, fileTag: String): File{
		// Tag "3" gives the video_file_name text followed by 3.mp4; downloadVideo uses the same
		// pattern.
		val fileName = context.getString(R.string.video_file_name) + fileTag + ".mp4"
		return File(context.getExternalFilesDir(null).toString() + "/" + fileName)
	}

    fun canWriteToExternalHardDrive(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    fun downloadVideo(overrideFile: Boolean, context: Context, fileTag: String, position: Int) {
        // Runs before the permission check, so even a refused or skipped request removes any task
        // already queued for this tag.
        cancelAsyncTask(fileTag)

        val permissionIsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0
        if (permissionIsGranted) {


            val videoURLString = context.getString(R.string.video_url) + fileTag + ".mp4"
			val fileName = context.getString(R.string.video_file_name) + fileTag + ".mp4"
            val fileSize = context.getString(R.string.video_file_size) + fileTag
            val preferenceFile = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

            // If the whole file is already stored and overriding is not requested, we won't attempt to download
            if (isVideoDownloadComplete(context, fileTag) && !overrideFile) {
                _listener?.downloadFinishedWithCode(AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED, position, context.getString(R.string.file_already_exists))
            }
            // The video needs to be downloaded
            else {
                val videoURL = URL(videoURLString)

                val videoDownloadTask = PullDownAssetAsyncTask(context, videoURL, fileName, fileSize, preferenceFile) {

                    val didSucceed = it.didSucceed
                    if(didSucceed) {
                        // Removes the finished task from the queue, so hasTaskBeenInitialized
                        // stops reporting it.
                        cancelAsyncTask(fileTag)
                        _listener?.downloadFinishedWithCode(AssetDownloadStatus.DOWNLOADED, position, context.getString(R.string.success))
                    } else if (!didSucceed) {
                        // A failed task stays in the queue until it is cancelled by tag or all
                        // downloads are cleared.
                        _listener?.downloadFinishedWithCode(AssetDownloadStatus.ERROR, position, it.errorMessage)

                        // Out of storage: stop every queued download
                        if(it.errorMessage == "write failed: ENOSPC (No space left on device)") {
                            cancelAndRemoveAllDownloads()
                        }
                    }
                }
                // Progress from the task comes back through progressUpdateFor with this position.
                videoDownloadTask.setListenerAndPosition(this@VideoDownloadController, position)
                videoDownloadTask.execute("")

                val asyncQueItem = AsyncQueItem(fileTag, videoDownloadTask)
                _videoDownloadQue.add(asyncQueItem)
            }

        } else {
            _listener?.downloadFinishedWithCode(AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED, position, context.getString(R.string.explanation_for_request_permission_VIDEOS))
        }
    }

    internal fun cancelAsyncTask(fileTag: String) {
        val asyncQueItem = getAsyncTask(fileTag)
        if(asyncQueItem != null){
            asyncQueItem.asyncTask.cancel(true)
            _videoDownloadQue.remove(asyncQueItem)
        }
    }

    internal fun cancelAndRemoveAllDownloads(){

        // Walks backward so removeAt never shifts an entry that has not been visited yet.
        for(x in _videoDownloadQue.lastIndex downTo 0){
            _videoDownloadQue[x].asyncTask.cancel(true)
            _videoDownloadQue[x].asyncTask.deleteContentFromStream()
            _videoDownloadQue.removeAt(x)
        }
    }

    override fun progressUpdateFor(listPosition: Int) {
        _listener?.progressUpdateFor(listPosition)
    }

    fun hasTaskBeenInitialized(fileTag: String):Boolean{

        if(getAsyncTask(fileTag) != null){
            return true
        }

        return false
    }


    /**
     * Linear search returning the first entry with the tag, or null when none is queued.
     */
    private fun getAsyncTask(fileTag: String):AsyncQueItem?{
        for( x in _videoDownloadQue){
            if(x.fileTag == fileTag){
                return x
            }
        }
        return null
    }


    /**
     * position is the value given to downloadVideo; errorMessage holds either a localized string
     * or the task's error text.
     */
    interface VideoDownLoadInterface{
        fun downloadFinishedWithCode(status: AssetDownloadStatus , position: Int, errorMessage: String? )
        fun progressUpdateFor(position: Int)
    }
}
