/*
 * Shows the pigment chart layout as a static screen, with no behavior of its own beyond inflating
 * it.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import edu.talrorex.colorsystem.R

class PigmentChart : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pigment_chart)
    }
}
