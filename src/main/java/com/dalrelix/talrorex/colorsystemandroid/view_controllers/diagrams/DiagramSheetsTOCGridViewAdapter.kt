/*
 * Fills the diagram-sheets grid from a list of DiagramSheet, one cell per sheet, showing its title
 * and a thumbnail. The thumbnail is an image saved on disk under the sheet's guid when one is
 * found. Otherwise it is the drawable that ProjectController names for the sheet's section. Taps
 * are passed back to DiagramSheetsTOC.diagramItemViewTapped with the cell's position.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.dalrelix.talrorex.colorsystemandroid.misc.checkDiskForImageURI
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramSheet

import edu.talrorex.colorsystem.R

class DiagramSheetsTOCGridViewAdapter(private var _dataList: ArrayList<DiagramSheet>,
                                      private val _parentActivity: DiagramSheetsTOC,
                                      private val context: Context)
                                        : BaseAdapter()
{
  override fun getCount(): Int = _dataList.size
  override fun getItem(position: Int): Any {
      return 0
  }

  override fun getItemId(position: Int): Long {
      return 0
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
  {
    val listItem: DiagramSheet = _dataList[position]

    val parentView = convertView ?: LayoutInflater.from(_parentActivity)
              .inflate(R.layout.recyclerview_item_collection_toc, parent, false)

    val titleTextView = parentView.findViewById<TextView>(R.id.collectionsTOCRecyclerViewItemTextView)
    val titleImageView = parentView.findViewById<ImageView>(R.id.collectionsTOCRecyclerTopDiagramImageView)

    titleTextView.text = listItem.title

    // A non-null URI means a saved image was found for this guid, and it is used in preference to
    // the section drawable.
    val diagramSavedWithWriting = context.checkDiskForImageURI(listItem.guid)
    if(diagramSavedWithWriting != null)
    {
      titleImageView.setImageURI(diagramSavedWithWriting)
    }
    else
    {
      // The returned string is a drawable name, turned into a resource id at run time through
      // getIdentifier in this app's package.
      val imageResourceID: String = ProjectController.getHeadSheetImageFromSection(listItem.section, true)

      val imageFileResource: Int = _parentActivity.resources.getIdentifier(imageResourceID,
          "drawable", _parentActivity.packageName)

      titleImageView.setImageResource(imageFileResource)
    }

    // The listener is replaced on every bind, so a recycled cell always reports its current
    // position.
    parentView.setOnClickListener(object: View.OnClickListener
    {
      override fun onClick(viewClicked: View?)
      {
        _parentActivity.diagramItemViewTapped(position)
      }
    })

    return parentView
  }
}
