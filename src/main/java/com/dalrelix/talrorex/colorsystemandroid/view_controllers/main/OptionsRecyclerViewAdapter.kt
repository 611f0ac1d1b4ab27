/*
 * Flattens a list of option sections into one RecyclerView row sequence: a header row for the
 * first section, then its options, and before each later section a separator row plus that
 * section's header. getItemCount sizes this sequence, getItemViewType picks each row's kind, and
 * onBindViewHolder maps a flat position back to a section index and an option index through two
 * helper walks. All of these walks assume the same row layout, so they must change together. Taps
 * on option rows are passed to the screen as section and option indices.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main

import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.models.OptionItem
import com.dalrelix.talrorex.colorsystemandroid.models.OptionSection

import edu.talrorex.colorsystem.R

class OptionsRecyclerViewAdapter(private val dataList: ArrayList<OptionSection>, private val parentActivity: OptionsScreen) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * onCreateViewHolder matches only the header and separator codes by name, so rows typed
     * SETTING_ITEM are inflated by its else branch.
     */
    private val SECTION_HEADER = -4
    private val SECTION_SEPARATOR = -3
    private val SETTING_ITEM = -5

    inner class SettingHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val itemImageView: ImageView = itemView.findViewById(R.id.settingsItemViewCurrentColorImageView)
        val itemTextView: TextView = itemView.findViewById(R.id.settingsItemViewTitleTextView)
    }
    inner class SeparatorHolder(itemView: View): RecyclerView.ViewHolder(itemView){

    }
    inner class SectionHeaderHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val sectionTitle: TextView = itemView.findViewById(R.id.recyclerViewSectionHeaderTextView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both indices are computed for every row; header rows use only the section index.
        val sectionIndex = getCorrectSection(position)
        val settingIndex = getCorrectPositionWithinSection(position)
        if(holder is SectionHeaderHolder){
            if(sectionIndex != null)
               holder.sectionTitle.text = dataList[sectionIndex].title
        }else if(holder is SettingHolder){
            if( sectionIndex != null && settingIndex != null) {
                val item: OptionItem = dataList[sectionIndex].options[settingIndex]

                // The listener captures this bind's indices, so rebinding a recycled row replaces
                // it with the current row's indices.
                holder.itemView.setOnClickListener{
                    parentActivity.settingTappedAt(sectionIndex, settingIndex)
                }

                holder.itemTextView.text = item.title
                // The swatch is shown only for an item that has a colour and whose title equals
                // the book_input_color string. Both branches set visibility, so a recycled row
                // never keeps the previous row's state, and INVISIBLE keeps the swatch's space in
                // the layout.
                if(item.colorID != null && item.title == parentActivity.getString(R.string.book_input_color)){
                    holder.itemImageView.visibility = View.VISIBLE
                    // The view's background must be a GradientDrawable so it can be tinted in
                    // place with the item's colour.
                    val background = holder.itemImageView.background as (GradientDrawable)
                    background.setColor(item.colorID)
                }else{
                    holder.itemImageView.visibility = View.INVISIBLE
                }
            }
        }else if(holder is SeparatorHolder){
            Log.d("devTag", "this")
        }
    }


    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var returningView: RecyclerView.ViewHolder
        when(viewType){
            SECTION_HEADER -> {
                val itemView = LayoutInflater.from(group.context).inflate(R.layout.recyclerview_item_section_header, group, false)
                returningView = SectionHeaderHolder(itemView)
            }
            SECTION_SEPARATOR -> {
                val itemView = LayoutInflater.from(group.context).inflate(R.layout.recyclerview_item_section_seperator, group, false)
                returningView = SeparatorHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(group.context).inflate(R.layout.recyclerview_item_options, group, false)
                returningView = SettingHolder(itemView)
            }
        }

        return returningView
    }

    override fun getItemCount(): Int {
        var count: Int = 0
        for(sect in dataList){
            // The first section adds only its header, and each later section adds a separator and
            // a header. Example: sections of 2 and 3 options give 1+2 + 2+3 = 8 rows.
            count += if(dataList.indexOf(sect) == 0) 1 else 2
            for(i in sect.options){
                count += 1
            }
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        return getCorrectViewType(position)
    }

    /**
     * Subtracts the rows each section occupies, and the first subtraction that reaches zero or
     * below names the kind. With sections of 2 and 3 options, position 3 gives 3-2=1, then 0, so
     * separator; position 4 reaches 0 one step later, so header; position 5 falls into the second
     * section's options.
     */
    private fun getCorrectViewType(rawPosition: Int): Int{
        var position = rawPosition

        if(position == 0){
            return SECTION_HEADER
        }else{
            // each section is its options followed by a separator and the next section's header
            for(section in dataList){
                val maxPositionForOptions = section.options.size
                position -= maxPositionForOptions
                if(position <= 0){
                    return SETTING_ITEM
                }

                position -= 1
                if(position <= 0){
                    return SECTION_SEPARATOR
                }

                position -=1
                if(position <= 0){
                    return SECTION_HEADER
                }
            }
        }
        // Reached only for a position past every section.
        return SECTION_SEPARATOR
    }

    /**
     * A separator and the header after it both map to the following section. In the 2+3 example,
     * position 3 passes boundary 2 but not 4, giving 1, as does 4; position 5 passes 4 and falls
     * within boundary 7, also giving 1.
     */
    private fun getCorrectSection(rawPosition: Int): Int? {
        var returningSection: Int = -1

        if(rawPosition == 0){
            return 0
        }else {
            var boundaryDelineator = 0
            for (i in dataList) {
                boundaryDelineator += i.options.size
                returningSection++

                if(rawPosition <= boundaryDelineator){
                    return returningSection
                }

                boundaryDelineator +=2
                if(rawPosition <= boundaryDelineator){
                    return ++returningSection
                }
            }
        }
        return null
    }

    /**
     * Counts option rows only, jumping 2 after each section for its separator and the next header;
     * position 6 in the 2+3 example reaches the second section's second option, index 1. A header
     * or separator row hits the break and yields null, so onBindViewHolder skips the setting
     * branch.
     */
    private fun getCorrectPositionWithinSection(rawPosition: Int): Int?{
        var position: Int = 0

        if(rawPosition == 0){
            return null
        }else{
            for(section in dataList){
                for(optionIndex in 0 until section.options.size){
                    position++
                    if(position == rawPosition){
                        return optionIndex
                    }
                }

                position+=2
                if(rawPosition <= position){
                    break
                }

            }
        }

        return null
    }

}
