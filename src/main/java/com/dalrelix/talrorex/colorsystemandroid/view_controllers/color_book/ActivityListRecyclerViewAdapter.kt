/*
 * Shows ActivityListItem rows for ActivityListDialog. onCreateViewHolder inflates a row and wraps
 * it in a ViewHolder. onBindViewHolder fills the title, completion checkmark and percentage from
 * dataList by position. A tap hands that row's item back to the dialog's itemViewTapped.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.models.ActivityListItem

import edu.talrorex.colorsystem.R

class ActivityListRecyclerViewAdapter(private val dataList: List<ActivityListItem>, private val parentDialog: ActivityListDialog) :
        RecyclerView.Adapter<ActivityListRecyclerViewAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.itemTitleTextView.text = dataList[position].title
        // Both branches set visibility because rows are recycled, so a reused row would otherwise
        // keep the previous item's checkmark. INVISIBLE rather than GONE keeps the icon's space in
        // the layout.
        if (dataList[position].completed) {
            holder.isCompleteImageView.visibility = View.VISIBLE
            holder.isCompleteImageView.setImageResource(R.drawable.activity_complete_checkmark)
        }
        else {
            holder.isCompleteImageView.visibility = View.INVISIBLE
        }

        // A null percentageString hides the percentage text; any other value is shown unchanged.
        if (dataList[position].percentageString != null) {
            holder.percentageTextView.visibility = View.VISIBLE
            holder.percentageTextView.text = dataList[position].percentageString
        }
        else {
            holder.percentageTextView.visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener { parentDialog.itemViewTapped(dataList[position]) }
    }

    /**
     * Looks up the row's three views once per inflated row, so binding only has to set their
     * content.
     */
    inner class ViewHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
        val itemTitleTextView: TextView = rowView.findViewById(R.id.activityDialogRecyclerViewItemItemTitleTextView)
        val isCompleteImageView: ImageView = rowView.findViewById(R.id.activityDialogRecyclerViewItemIsCompleteImageView)
        val percentageTextView: TextView = rowView.findViewById(R.id.activityDialogRecyclerViewItemPercentageTextView)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(group.context)
        // attachToRoot is false because the RecyclerView adds the row to the group itself.
        val rowView = layoutInflater.inflate(R.layout.recyclerview_item_activity_window_, group, false)
        return ViewHolder(rowView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
