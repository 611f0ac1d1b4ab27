/*
 * Binds each DiagramCollection to a row that shows its title and a thumbnail of its first sheet.
 * The thumbnail comes from a file on disk when checkDiskForImageURI finds one, and otherwise from
 * a drawable whose name ProjectController supplies. Row taps are forwarded to
 * CollectionsTOC.collectionItemViewTapped. The activity's swipe handler calls removeAt, which
 * deletes through ProjectController and reloads the whole list from storage.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrelix.talrorex.colorsystemandroid.misc.CAN_DELETE_VIEW_HOLDER
import com.dalrelix.talrorex.colorsystemandroid.misc.checkDiskForImageURI
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramCollection
import edu.talrorex.colorsystem.R
import java.util.ArrayList

/**
 * dataList is reassigned after each successful delete, so it stops being the list object the
 * activity passed in.
 */
class CollectionsTOCRecyclerViewAdapter(private var dataList: ArrayList<DiagramCollection>, private val parentActivity: CollectionsTOC, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate XML
            val itemLayoutView =
                LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item_collection_toc,
                    parent, false)
            // *** View creation happens here ***
            return ViewHolder(itemLayoutView)

    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Only this adapter's own ViewHolder is filled in, and onCreateViewHolder creates no other
        // kind.
        if (viewHolder is ViewHolder) {
            val diagramCollection = dataList[position]
            viewHolder.sectionTextView.text = diagramCollection.title
            // A collection with no sheets shows no thumbnail; the image of a recycled row is
            // cleared first.
            viewHolder.topDiagramImageView.setImageDrawable(null)
            if (!diagramCollection.sheetList.isEmpty()) {

                // Get top diagram for image to display on TOC
                val sheet = diagramCollection.sheetList[0]

                // Look for image on disk
                val diagramPrivateURI = context.checkDiskForImageURI(sheet.guid)

                if (diagramPrivateURI != null) {
                    viewHolder.topDiagramImageView.setImageURI(diagramPrivateURI)
                } else {
                    // Image is in drawable
                    val headSheetImageFromSection = ProjectController.getHeadSheetImageFromSection(sheet.section, false)
                    // getIdentifier resolves the drawable by name at runtime and returns 0 when no
                    // resource has that name.
                    val imageId = parentActivity.resources.getIdentifier(headSheetImageFromSection, "drawable", parentActivity.packageName)
                    viewHolder.topDiagramImageView.setImageResource(imageId)
                }
            }

            viewHolder.itemView.setOnClickListener {
                // The position is captured at bind time; notifyDataSetChanged after a delete
                // rebinds every row, so the captured positions are refreshed.
                parentActivity.collectionItemViewTapped(position)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // There is only one row layout, and every row can be swiped away, so every row reports the
        // same fixed type.
        return CAN_DELETE_VIEW_HOLDER
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    fun removeAt(position: Int){
        // On success the list is reloaded from storage and every row is redrawn, rather than one
        // element being removed. On failure only the swiped row is redrawn, which brings it back
        // into view.
        if (ProjectController.deleteCollection(parentActivity, dataList[position])) {
            dataList = ProjectController.getCollections(parentActivity)
            notifyDataSetChanged()
        } else {
            notifyItemChanged(position)
        }
    }

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sectionTextView: TextView
        val topDiagramImageView: ImageView

        /**
         * Looks the views up once for each holder, so onBindViewHolder does not repeat
         * findViewById.
         */
        init {
            sectionTextView = itemView.findViewById(R.id.collectionsTOCRecyclerViewItemTextView)
            topDiagramImageView = itemView.findViewById(R.id.collectionsTOCRecyclerTopDiagramImageView)
        }
    }
}
