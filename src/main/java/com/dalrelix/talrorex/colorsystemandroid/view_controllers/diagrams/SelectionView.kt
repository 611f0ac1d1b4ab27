/*
 * ImageView that carries an index, the item's position, which starts at -1 until a caller sets it.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class SelectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {


    var index : Int = -1//index / position of item

}
