/*
 * Backs the head-sheet section grid on the create-diagram screen with the caller's list of
 * DiagramSelection items. Each cell shows the item's image, on a highlight background if its
 * selected flag is set and a gray one if not. A tap clears every item's flag, sets the tapped one,
 * redraws the grid and then reports the index to the owning CreateDiagramScreen. That activity
 * then updates its title field and chosen section. The list is shared with the activity, so flag
 * changes made here are visible there.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import androidx.core.content.res.ResourcesCompat

import com.dalrelix.talrorex.colorsystemandroid.models.DiagramSelection

import edu.talrorex.colorsystem.R

class CreateDiagramHeadSheetGridViewAdapter(
    private val _dataList: ArrayList<DiagramSelection>,
    private val _parentActivity: CreateDiagramScreen)
    : BaseAdapter()
{
    private var _selectedPosition: Int = 0 //first card selected per default

    override fun getCount(): Int = _dataList.size
    override fun getItem(position: Int): Any {
        return 0
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        // Recycled cells are reused as they are, so background, image and listener are all set
        // again below to keep state from an earlier position from leaking.
        val view = convertView ?: LayoutInflater.from(_parentActivity)
                    .inflate(R.layout.griditem_view_headsheet_selection, parent, false)

        val imageView = view.findViewById<ImageView>(R.id.diagramSelectionGridViewItemImageView)
        imageView.apply {
            if(_dataList[position].selected)
            {
                setBackgroundColor(
                    ResourcesCompat.getColor(
                    _parentActivity.resources,
                    R.color.secondaryColor, null
                ))

                _selectedPosition = position
            }
            else
            {
                setBackgroundColor(
                    ResourcesCompat.getColor(
                    _parentActivity.resources,
                    R.color.mediumGray, null
                ))
            }
            setImageResource(_dataList[position].imageFileID)
        }

        // The listener captures this call's position and is replaced on every bind, so a recycled
        // cell always reports its current index.
        view.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(viewClicked: View?)
            {
                for (eachItem in _dataList)
                    eachItem.selected = false

                _dataList[position].selected = true

              notifyDataSetChanged() //recompute layout, calls getView for each data item

              _parentActivity.diagramSelectionTapped(position)

            }
        })

        return view
    }
}
