/*
 * Shows each Video as a row with its title and one of four download states: done (disabled
 * checkmark), not started (enabled download button), downloading (progress bar with a value), or
 * queued (spinner). Each bind reads the state again from VideoDownloadController and from the file
 * on disk, and the adapter keeps none of it. While attached, the adapter is the controller's
 * listener. Progress and results come back through progressUpdateFor and downloadFinishedWithCode,
 * which rebind the affected rows. Completed rows get their own view type, so deleteVideoAt can
 * remove their file.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.misc.AssetDownloadStatus
import com.dalrelix.talrorex.colorsystemandroid.misc.CAN_DELETE_VIEW_HOLDER
import com.dalrelix.talrorex.colorsystemandroid.misc.CAN_NOT_DELETE_VIEW_HOLDER
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.VideoDownloadController
import com.dalrelix.talrorex.colorsystemandroid.models.Video

import edu.talrorex.colorsystem.R

import org.jetbrains.anko.runOnUiThread

class DownloadsTOCRecyclerViewAdapter(private val _videoList:ArrayList<Video>, private val applicationContext:Context): RecyclerView.Adapter<DownloadsTOCRecyclerViewAdapter.ViewHolder>(), VideoDownloadController.VideoDownLoadInterface {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Registering on attach and removing on detach ties the controller listener to the time
        // this adapter is attached to a list.
        VideoDownloadController.setListener(this)

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        VideoDownloadController.removeListener()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val video = _videoList[position]
        holder.titleTextView.text = video.label
        val isDownloadComplete = VideoDownloadController.isVideoDownloadComplete(applicationContext, video.fileTag)

        // The percentage comes from the bytes already written to the file, so a rebind in the
        // middle of a download shows how far it has got.
        val videoFile = VideoDownloadController.getVideoFile(applicationContext, video.fileTag)
        val currentSize = videoFile.length()
        val progressPercentage = VideoDownloadController.getDownloadPercentage(currentSize, applicationContext, video.fileTag)
        val isAlreadyDownloading = VideoDownloadController.hasTaskBeenInitialized(video.fileTag)

        // The branches are checked in order, so a completed download wins even if a task for the
        // tag is still registered.
        if(isDownloadComplete){
            holder.downloadButton.isEnabled = false
            holder.downloadButton.setImageResource(R.drawable.download_completed_green_checkmark)
            holder.downloadButton.visibility = ImageButton.VISIBLE
            holder.progressBar.visibility = ProgressBar.GONE
            holder.inQueProgressBar.visibility = ProgressBar.GONE
        } else if(progressPercentage < 0 || 99 < progressPercentage || !isAlreadyDownloading){
            holder.downloadButton.isEnabled = true
            holder.inQueProgressBar.visibility = ProgressBar.INVISIBLE
            holder.downloadButton.visibility = ImageButton.VISIBLE
            holder.progressBar.visibility = ProgressBar.GONE
            holder.downloadButton.setImageResource(R.drawable.download_icon)
        } else if(progressPercentage != 0){
            holder.downloadButton.isEnabled = false
            holder.inQueProgressBar.visibility = ProgressBar.INVISIBLE
            holder.downloadButton.visibility = ImageButton.INVISIBLE
            holder.progressBar.visibility = ProgressBar.VISIBLE
            holder.progressBar.progress = progressPercentage
        } else {
            holder.downloadButton.isEnabled = false
            holder.inQueProgressBar.visibility = ProgressBar.VISIBLE
            holder.downloadButton.visibility = ImageButton.INVISIBLE
            holder.progressBar.visibility = ProgressBar.INVISIBLE
        }


        // Both flags are captured when the row is bound, so a click acts on the state at that bind
        // and not on any change since.
        holder.downloadButton.setOnClickListener {
            if(!isDownloadComplete && !isAlreadyDownloading) {
                holder.downloadButton.isEnabled = false
                holder.inQueProgressBar.visibility = ProgressBar.VISIBLE
                holder.downloadButton.visibility = ImageButton.INVISIBLE
                holder.progressBar.visibility = ProgressBar.INVISIBLE

                // The position goes to the controller and comes back in progressUpdateFor and
                // downloadFinishedWithCode, which index _videoList with it.
                VideoDownloadController.downloadVideo(false, applicationContext, video.fileTag, position)
            }
        }

    }

    override fun progressUpdateFor(position:Int){
        // Posted to the main thread, since RecyclerView change notifications must run there.
        applicationContext.runOnUiThread {
            notifyItemChanged(position)
        }
    }

    override fun downloadFinishedWithCode(status: AssetDownloadStatus, position: Int, errorMessage:String?){
        val video = _videoList[position]

        when(status){
            AssetDownloadStatus.DOWNLOADED -> {
                Toast.makeText(applicationContext, video.label + " " + applicationContext.getString(R.string.video_download_complete_toast), Toast.LENGTH_LONG).show()
            }

            // Shows the same message as ERROR but falls through to the single-row update below.
            AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED -> {
                Toast.makeText(applicationContext, applicationContext.getString(R.string.error_downloading_video)
                        + video.label
                        + " " + applicationContext.getString(R.string.Error)
                        + ": " + errorMessage,
                        Toast.LENGTH_LONG).show()
            }

            AssetDownloadStatus.ERROR -> {
                Toast.makeText(applicationContext, applicationContext.getString(R.string.error_downloading_video)
                        + video.label
                        + " " + applicationContext.getString(R.string.Error)
                        + ": " + errorMessage,
                        Toast.LENGTH_LONG).show()
                // On ERROR every row is rebound, and the return skips the single-row update.
                notifyDataSetChanged()
                return
            }
        }

        notifyItemChanged(position)
    }


    override fun getItemViewType(position: Int): Int {
        val isVideoDownloadComplete = VideoDownloadController.isVideoDownloadComplete(applicationContext, _videoList[position].fileTag)
        // A completed download can be swiped away; one not completed cannot.
        return if (isVideoDownloadComplete) {
            CAN_DELETE_VIEW_HOLDER
        } else {
            CAN_NOT_DELETE_VIEW_HOLDER
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DownloadsTOCRecyclerViewAdapter.ViewHolder {
        val context = group.context
        val inflater = LayoutInflater.from(context)
        // Both view types inflate this one layout; viewType only tells a completed row from one
        // that is not.
        val itemView = inflater.inflate(R.layout.recyclerview_item_download_toc, group, false)
        return ViewHolder(itemView)
    }


    override fun getItemCount(): Int {
        return _videoList.size
    }


    /**
     * Caches the four row views so onBindViewHolder does not look them up on each bind.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.recyclerViewItemDownloadTOCTitleTextView)
        val downloadButton: ImageButton = itemView.findViewById(R.id.recyclerViewItemDownloadTocDownloadButton)
        val inQueProgressBar: ProgressBar = itemView.findViewById(R.id.recyclerViewItemDownloadTOCInQueProgressBar)
        val progressBar: ProgressBar = itemView.findViewById(R.id.recyclerViewItemDownloadTOCProgressBar)
    }

    fun deleteVideoAt(position: Int){
        val isVideoDownloadComplete = VideoDownloadController.isVideoDownloadComplete(applicationContext, _videoList[position].fileTag)
        // Only a completed download is deleted. The rebind then shows the download button again,
        // and getItemViewType now returns CAN_NOT_DELETE_VIEW_HOLDER for the row.
        if(isVideoDownloadComplete) {
            VideoDownloadController.deleteVideoWithTag(applicationContext, _videoList[position].fileTag)
            notifyItemChanged(position)
        }

    }

}
