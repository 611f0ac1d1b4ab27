package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.models.MenuRecyclerItem

import edu.talrorex.colorsystem.R

/**
 * Binds each MenuRecyclerItem to one row; taps are reported back to the hosting MainMenu by list
 * index.
 */
class MainMenuRecyclerViewAdapter(private val dataList: ArrayList<MenuRecyclerItem>, private val parentActivity: MainMenu) : RecyclerView.Adapter<MainMenuRecyclerViewAdapter.ViewHolder>(){

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val itemImageView: ImageView = itemView.findViewById(R.id.mainMenuRecyclerViewItemImageView)
        val itemTextView: TextView = itemView.findViewById(R.id.mainMenuRecyclerViewItemTextView)
    }

    /**
     * Runs again whenever a row view is recycled for another position, so every setting made here
     * applies to whichever item the view now shows.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemTextView.text = dataList[position].title
        holder.itemImageView.setImageDrawable(parentActivity.getDrawable(dataList[position].imageID))
        // The layout is a RelativeLayout, so alignment is switched by adding parent-edge rules to
        // the existing layout params rather than swapping views; a recycled row's opposite rules
        // are removed first.
        if(dataList[position].isImageLeftAlign){
            //currently the image is stored on the right, move it to the left side
            val imageParams = holder.itemImageView.layoutParams as (RelativeLayout.LayoutParams)
            imageParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            // Reassigning the params is what makes the view request a new layout with the added
            // rule.
            holder.itemImageView.layoutParams = imageParams

            //move the text to the right side
            val textParams = (holder.itemTextView.layoutParams as RelativeLayout.LayoutParams)
            textParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            holder.itemTextView.layoutParams = textParams
        }else if(!dataList[position].isImageLeftAlign){
            //currently the image is stored on the left, move it to the right side
            val imageParams = holder.itemImageView.layoutParams as (RelativeLayout.LayoutParams)
            imageParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            holder.itemImageView.layoutParams = imageParams

            //move the text to the left side
            val textParams = (holder.itemTextView.layoutParams as RelativeLayout.LayoutParams)
            textParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            holder.itemTextView.layoutParams = textParams
        }

        // The listener is replaced on each bind and carries the position it was bound with, which
        // is the index passed to onItemTapped.
        holder.itemView.setOnClickListener(
            {
                parentActivity.onItemTapped(position)
            }
        )
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so layout params are inflated correctly.
        val itemView = LayoutInflater.from(group.context).inflate(R.layout.recyclerview_item_main_menu, group, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
