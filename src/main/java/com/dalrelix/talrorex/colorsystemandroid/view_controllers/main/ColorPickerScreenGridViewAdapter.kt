package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import edu.talrorex.colorsystem.R

/**
 * Controls the options screen to change the user's selected input colour.
 * Extends BaseAdapter.
 *
 * @param _dataList: The list of colours that are selectable to change input colour to.
 * @param _parentActivity: calling screen; common use of BaseAdapter
 *
 */
class ColorPickerScreenGridViewAdapter(private val _dataList: ArrayList<Int>, private val _parentActivity: OptionsScreen) : BaseAdapter() {

    /**
     * Always returns 0 rather than the colour, so callers must read _dataList directly; getView
     * never uses this.
     */
    override fun getItem(position: Int): Any {
        return 0
    }

    /**
     * Every item reports id 0, so the adapter cannot be used where stable ids are needed.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return _dataList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        //  Shared preferences used to save users selected input colour for use throughout the app.
        val sharedPref = _parentActivity.getSharedPreferences(
            _parentActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        //  Current colour to be filled in grid item
        val currentColor = _dataList[position]

        // A recycled grid item is reused as is, so every field below is set again for each
        // position to clear the previous colour's state.
        var currentView = convertView
        if (currentView == null) {
            val inflater = LayoutInflater.from(_parentActivity)
            currentView = inflater.inflate(R.layout.griditem_view_color_picker, parent, false)
        }

        //  Getting fillable image view from grid item.
        val colorImageView = currentView!!.findViewById(R.id.colorPickerGridViewColorImageView) as ImageView
        // currentView is no longer null here, so the smart cast lets this call skip the !! used
        // just above.
        val selectedColorIndicatorImageView = currentView.findViewById(R.id.colorPickerGridViewSelectedColorIndicatorImageView) as ImageView

        //  Checking if the color the current grid item represents is the currently selected. Shows
        //  selected indicator image if it is.
        if (currentColor == sharedPref.getInt(_parentActivity.getString(R.string.book_input_color_shared_preference), 0)) {
            selectedColorIndicatorImageView.visibility = View.VISIBLE
        } else {
            selectedColorIndicatorImageView.visibility = View.INVISIBLE
        }

        //  Setting back of image view to current color, on this item's own copy of its state
        val drawable = colorImageView.background.mutate() as GradientDrawable
        // This assumes the item layout's image view background is a GradientDrawable; any other
        // background makes the cast above throw.
        drawable.setColor(currentColor)

        //  Setting on click listener for grid item.
        currentView.setOnClickListener {

            //  Updating users selected input colour in shared preferences.
            val editor = sharedPref.edit()
            // currentColor is captured per call, so a recycled view's listener is replaced with
            // one holding its new colour.
            editor.putInt(_parentActivity.getString(R.string.book_input_color_shared_preference), currentColor)
            // apply() writes asynchronously, but the in-memory value is updated at once, so the
            // redraw below already sees the new selection.
            editor.apply()

            //  Notifying data set changed to show selected indicator was changed.
            this.notifyDataSetChanged()

        }   //  END: On click listener

        return currentView
    }
}
