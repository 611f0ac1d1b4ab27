package com.dalrelix.talrorex.colorsystemandroid.view_controllers.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrelix.talrorex.colorsystemandroid.models.Video
import edu.talrorex.colorsystem.R

/**
 * Shows one row per Video and sends taps back to the owning VideoTOC.
 */
class VideoTOCRecyclerViewAdapter(
        private val _dataList: ArrayList<Video>,
        private val parentActivity: VideoTOC): RecyclerView.Adapter<VideoTOCRecyclerViewAdapter.ViewHolder>() {

    /* * * * *
    The ViewHolder's purpose is to store information for easy access
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val videoTitleTextView: TextView = itemView.findViewById(R.id.videoTOCRecyclerViewItemTextView)

    }

    /* * * * *
    This creates the ViewHolder and its associated layout
     */
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(group.context).inflate(R.layout.recyclerview_item_video_toc, group, false))

    /* * * * *
    This function connects the dataList to the ViewHolder
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.videoTitleTextView.text = _dataList[position].label

        // The position is read when the row is bound, so the tap goes to the video that was at
        // that index then.
        holder.itemView.setOnClickListener {
            parentActivity.videoItemViewTapped(_dataList[position])
        }
    }

    /* * * * *
    Returns ViewHolder count
     */
    override fun getItemCount(): Int {
        return _dataList.size
    }
}
