/*
 * Shows a list of color ints as round swatches and reports the index of a tapped swatch to its
 * owning fragment. The selected index lives only in this adapter. It starts from the constructor
 * value and changes on a tap, after which every row is rebound so just one swatch carries the
 * bordered drawable. Taps are ignored while
 * DiagramEditorStackPropertyController.isDrawViewTouching is true.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController

import edu.talrorex.colorsystem.R

import org.jetbrains.anko.backgroundColor

class ToolFragmentColorRecyclerViewAdapter(private var dataList: ArrayList<Int>,
                                           private val parentFragment: Fragment,
                                           private val context: Context?,
                                           initialIndexOfSelectedColor: Int)
    : RecyclerView.Adapter<ToolFragmentColorRecyclerViewAdapter.ViewHolder>() {

    /**
     * This is an index into dataList, not a color value, and it is not range-checked: an index
     * outside the list leaves every swatch unbordered.
     */
    private var _currentSelectedColor = initialIndexOfSelectedColor

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colorButton: ImageView = view.findViewById(R.id.toolsFragmentRecyclerViewItemColorView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // get color
        val currentColor = dataList[position]

        // set color button color
        val drawableGradientCircle: GradientDrawable?

        if (context != null) {
            // The bordered drawable marks the selected swatch. The cast requires both resources to
            // be GradientDrawable, because setColor is called on them.
            drawableGradientCircle = if (position == _currentSelectedColor)
                ContextCompat.getDrawable(context, R.drawable.background_black_border_rounded) as GradientDrawable
            else
                ContextCompat.getDrawable(context, R.drawable.background_no_border_rounded) as GradientDrawable
            // set the color, on this swatch's own copy of the drawable's state
            drawableGradientCircle.mutate()
            drawableGradientCircle.setColor(currentColor)
            // set the background drawable
            holder.colorButton.background = drawableGradientCircle
        } else {
            // Without a context the swatch is a flat color, with no rounded shape and no selection
            // border.
            holder.colorButton.backgroundColor = currentColor
        }

        // setup button listener
        holder.colorButton.setOnClickListener {
            // check if we can enter other views
            if (!DiagramEditorStackPropertyController.isDrawViewTouching) {
                // warn parent fragment the user selected a color
                if (parentFragment is ToolsFragment) {
                    // position was captured when the row was bound. notifyDataSetChanged rebinds
                    // every row, which refreshes the listeners' positions and removes the border
                    // from the old selection.
                    parentFragment.colorItemSelected(position)
                    // update ourselves
                    _currentSelectedColor = position
                    notifyDataSetChanged()
                }
                if (parentFragment is DrawEditModeFragment) {
                    parentFragment.colorItemSelected(position)
                    // update ourselves
                    _currentSelectedColor = position
                    notifyDataSetChanged()
                }
                // Only these three fragment types are handled; with any other parent, a tap sends
                // no callback and the selection stays where it was.
                if (parentFragment is ShapeColorPickerFragment) {
                    parentFragment.colorItemSelected(position)
                    // update ourselves
                    _currentSelectedColor = position
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val layoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_item_colors_tools_fragment, parent, false)
        return ViewHolder(layoutView)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
