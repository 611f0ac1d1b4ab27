package com.dalrelix.talrorex.colorsystemandroid.misc

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Item decoration that leaves a vertical gap, set by verticalSpacingDecoration, below every cell.
 */
class RVItemVerticalSpace : RecyclerView.ItemDecoration() {

    /**
     * Stays zero, so there is no gap, until verticalSpacingDecoration is called.
     */
    private var _verticalSpace = 0

    fun verticalSpacingDecoration(verticalSpace: Int) {
        _verticalSpace = verticalSpace
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the bottom offset is set, so the gap sits under each row, the last row included.
        outRect.bottom = _verticalSpace
    }
}
