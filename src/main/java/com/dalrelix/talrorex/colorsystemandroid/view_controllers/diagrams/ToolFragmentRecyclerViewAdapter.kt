/*
 * Lists drawing tools or shapes, each with a title and a tinted icon, and forwards a tap to the
 * owning fragment. The highlight color comes from
 * DiagramEditorStackPropertyController.selectedColorWithOpacity. The selected row is filled with
 * that color and shows white text and a white icon, while other rows are white with text and icon
 * in that color. The selected index is kept here and changed on a tap. After a tap or a call to
 * colorChanged, the whole list is rebound so every row shows the current index and color.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController
import com.dalrelix.talrorex.colorsystemandroid.models.DrawToolSelection

import edu.talrorex.colorsystem.R

import org.jetbrains.anko.textColor

class ToolFragmentRecyclerViewAdapter(private var dataList: ArrayList<DrawToolSelection>, private val parentFragment: Fragment, initialIndexOfSelectedTool: Int)
    : RecyclerView.Adapter<ToolFragmentRecyclerViewAdapter.ViewHolder>() {

    /**
     * This is a position in dataList, compared against row positions and not against tool types.
     */
    private var _currentSelectedTool = initialIndexOfSelectedTool

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val toolTitleTextView: TextView = view.findViewById(R.id.toolsFragmentRecyclerViewItemTextView)
        val toolImageView: ImageView = view.findViewById(R.id.toolsFragmentRecyclerViewItemImageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Binding needs the fragment's context for the drawable lookup below, so without one the
        // row is left untouched.
        if (parentFragment.context == null) {
            return
        }

        // get tool
        val tool = dataList[position]

        val selectedColor = DiagramEditorStackPropertyController.selectedColorWithOpacity

        // setup view
        holder.toolTitleTextView.text = tool.title
        val drawable: Drawable? = AppCompatResources.getDrawable(parentFragment.context!!, tool.imageFileID)
        // Wrapping lets setTint act on the icon through DrawableCompat; the !! throws if
        // getDrawable returned null.
        val wrappableDrawable = DrawableCompat.wrap(drawable!!)

        if (position == _currentSelectedTool) { // mark as selected
            holder.toolTitleTextView.textColor = ResourcesCompat.getColor(parentFragment.resources, R.color.white, null)
            holder.itemView.setBackgroundColor(selectedColor)
            DrawableCompat.setTint(wrappableDrawable, ResourcesCompat.getColor(parentFragment.resources, R.color.white, null))
        } else {
            // reset background color
            holder.itemView.setBackgroundColor(ResourcesCompat.getColor(parentFragment.resources, R.color.white, null))
            holder.toolTitleTextView.textColor = selectedColor
            DrawableCompat.setTint(wrappableDrawable, selectedColor)
        }

        holder.toolImageView.setImageDrawable(wrappableDrawable)

        // setup button listener
        holder.itemView.setOnClickListener {
            // check if we can enter other views
            if (!DiagramEditorStackPropertyController.isDrawViewTouching) {
                // determine parent
                if (parentFragment is ToolsFragment) {
                    // warn parent fragment the user selected a tool
                    parentFragment.toolsItemSelected(tool.type)
                    // update ourselves
                    _currentSelectedTool = position
                    // Rebinding every row moves the highlight off the old row and refreshes the
                    // positions captured by the click listeners.
                    notifyDataSetChanged()
                }
                if (parentFragment is DrawEditModeFragment) {
                    // warn parent fragment the user selected a tool
                    parentFragment.toolsItemSelected(tool.type)
                    // update ourselves
                    _currentSelectedTool = position
                    notifyDataSetChanged()
                }
                // ShapesFragment gets shapeItemSelected with the tool's type, while the two
                // fragments above get toolsItemSelected. A parent of any other type gets no
                // callback and the highlight does not move.
                if (parentFragment is ShapesFragment) {
                    // warn parent fragment the user selected a shape
                    parentFragment.shapeItemSelected(tool.type)
                    // update ourselves
                    _currentSelectedTool = position
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val layoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_item_tools_fragment, parent, false)
        return ViewHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Meant to be called when the selected color changes. A full rebind re-reads
     * selectedColorWithOpacity for every row, since bound rows keep the color they were bound with
     * until then.
     */
    fun colorChanged() {
        notifyDataSetChanged()
    }
}
