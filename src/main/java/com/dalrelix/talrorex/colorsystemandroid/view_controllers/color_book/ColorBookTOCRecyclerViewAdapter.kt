/*
 * Turns the chapter dictionary into a two-level list for ColorBookTOC. The init block builds
 * parallel lists indexed by adapter position (view type, title, start page, completion value) and
 * counts the rows. getItemViewType reads the type list, and onCreateViewHolder picks the chapter
 * or section layout from that type. onBindViewHolder fills each row from the same position. A tap
 * passes the position and the row's start page to recyclerViewItemTapped. The lists are built
 * once, so new data needs a new adapter, which ColorBookTOC creates on every resume.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.ChaptersJSONDictionary

import edu.talrorex.colorsystem.R

class ColorBookTOCRecyclerViewAdapter(dataList: ChaptersJSONDictionary, private val parentActivity: ColorBookTOC, context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ChapterTitleHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {

        val chapterTextView: TextView = rowView.findViewById(R.id.colorBookTOCRecyclerViewChapterTextView)
        val activityChapterCompletionTextView: TextView = rowView.findViewById(R.id.colorBookTOCRecyclerViewChapterPercentCompleteTextView)
    }

    inner class SectionTitleHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {

        val sectionTextView: TextView = rowView.findViewById(R.id.colorBookTOCRecyclerViewSectionTextView)
        val activitySectionCompletionTextView: TextView = rowView.findViewById(R.id.colorBookTOCRecyclerViewSectionPercentCompleteTextView)
    }

    /**
     * onBindViewHolder reads entry i of each list below for adapter position i.
     */
    private val _totalItemCount: Int
    private val _viewTypeArray: ArrayList<Int>
    private val _titleArray: ArrayList<String>
    private val _pageStartArray: ArrayList<Int>
    private var _completedArray: ArrayList<Int>

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Built before the row type is checked; it is only shown when the value isn't -1.
        val percentString = "${_completedArray[position]}%"

        if (holder is ChapterTitleHolder) {
            holder.chapterTextView.text = _titleArray[position]
            // -1 means the row shows no percentage. INVISIBLE keeps the text's space. Both
            // branches set visibility because the holder may be recycled from another row.
            if (_completedArray[position] != -1) {
                holder.activityChapterCompletionTextView.text = percentString
                holder.activityChapterCompletionTextView.visibility = View.VISIBLE
            }
            else {
                holder.activityChapterCompletionTextView.visibility = View.INVISIBLE
            }
        } else if (holder is SectionTitleHolder) {
            holder.sectionTextView.text = _titleArray[position]
            if (_completedArray[position] != -1) {
                holder.activitySectionCompletionTextView.text = percentString
                holder.activitySectionCompletionTextView.visibility = View.VISIBLE
            }
            else {
                holder.activitySectionCompletionTextView.visibility = View.INVISIBLE
            }
        }

        // The captured position becomes ColorBookTOC's saved scroll position, so the list reopens
        // at the tapped row.
        holder.itemView.setOnClickListener{parentActivity.recyclerViewItemTapped(position, _pageStartArray[position])}
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(group.context)
        // Any view type other than 0 gets the section layout.
        return if (viewType != 0) {
            val rowView = layoutInflater.inflate(R.layout.recyclerview_item_color_book_toc_section, group, false)
            SectionTitleHolder(rowView)
        } else {
            val rowView = layoutInflater.inflate(R.layout.recyclerview_item_color_book_toc_chapter, group, false)
            ChapterTitleHolder(rowView)
        }
    }

    override fun getItemCount(): Int {
        return _totalItemCount
    }

    override fun getItemViewType(position: Int): Int {
        return _viewTypeArray[position]
    }

    init {

        // Flattens chapters and their sections into parallel lists; view type 0 is a chapter, 1 a section
        var totalItemCount = dataList.chapters.size
        val viewTypeArray = ArrayList<Int>()
        val titleArray = ArrayList<String>()
        val pageStartArray = ArrayList<Int>()
        val completedArray = ArrayList<Int>()

        // Example: chapter A with sections a1 and a2, then chapter B with none. totalItemCount
        // starts at 2 and rises to 4, view types become [0, 1, 1, 0] and titles [A, a1, a2, B].
        for (chap in dataList.chapters) {

            viewTypeArray.add(0)
            titleArray.add(chap.title)
            pageStartArray.add(chap.start)

            val sectionArr = chap.sections

            // Values from ProjectController are appended in the order returned. onBindViewHolder
            // reads them by the same positions as the titles.
            val percentCompleteArr = ProjectController.checkCompletionOfChapter(context, chap)

            for (it in percentCompleteArr) {
                // A percentage such as 42.7 is truncated to 42.
                completedArray.add(it.toInt())
            }

            // A null or empty section list adds no rows beyond the chapter's own.
            if (sectionArr != null && sectionArr.isNotEmpty()) {
                for (elem in sectionArr) {
                    totalItemCount++
                    viewTypeArray.add(1)
                    titleArray.add(elem.title)
                    pageStartArray.add(elem.start)
                }
            }
        }

        _totalItemCount = totalItemCount
        _viewTypeArray = viewTypeArray
        _titleArray = titleArray
        _pageStartArray = pageStartArray
        _completedArray = completedArray
    }
}
