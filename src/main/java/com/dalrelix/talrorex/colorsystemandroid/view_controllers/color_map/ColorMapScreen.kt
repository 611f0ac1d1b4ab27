/*
 * Hosts the color map screen. Three tappable layouts each toggle the matching color control on a
 * ColorMapViewGroup. The screen also receives that view group's callbacks to repaint the swatches,
 * the +/- signs and the result, natural, target and dominant fields. The view group gets its
 * controls and bitmap only after its first global layout pass, once its size is known. A
 * shared-preferences flag shows an information alert on the first visit only. A _canSegue flag
 * blocks repeated taps on the pigment chart menu item until the activity resumes.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWith
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import edu.talrorex.colorsystem.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ColorMapScreen : AppCompatActivity(), View.OnClickListener, ColorMapViewGroup.ColorMapViewInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_color_map_screen)

        // The activity itself is the click listener, and onClick tells the three layouts apart by
        // comparing the clicked view with each looked-up layout.
        findViewById<ConstraintLayout>(R.id.colorMapFirstColorActivatingConstraintLayout).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.colorMapSecondColorActivatingConstraintLayout).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.colorMapThirdColorActivatingConstraintLayout).setOnClickListener(this)

        // Controls and bitmap depend on the laid-out size, so they wait for the first global
        // layout instead of running here, where the view has not been measured yet.
        findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed first so the setup runs once; otherwise later layout
                // passes, such as those after controls are added, would repeat it.
                findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).viewTreeObserver.removeOnGlobalLayoutListener(this)
                findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).addControls()
                findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).setBitmap()
            }
        })

        // The listener is set synchronously here, before the queued layout callback can run.
        findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).setColorMapViewListener(this)

        val alertIndicationPreference = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The flag defaults to false, so the alert appears on the very first launch. It is stored
        // as true before the alert is shown, so it shows only once, even if the alert is dismissed
        // at once or the activity is recreated.
        if (!alertIndicationPreference.getBoolean(getString(R.string.has_seen_color_map_information), false)) {
            val editor = alertIndicationPreference.edit()
            editor.putBoolean(getString(R.string.has_seen_color_map_information), true)
            editor.apply()
            val colorFormulaText = getString(R.string.color_map_text)
            // The title is empty and only the message text from resources is shown.
            showDismissAlertWith("", colorFormulaText)
        }
    }

    /**
     * Guards the menu segue. It is cleared when the pigment chart is launched and set again in
     * onResume, so fast repeated taps start only one PigmentChart.
     */
    private var _canSegue = true

    override fun onResume() {
        super.onResume()
        _canSegue = true

        // check for session end
        if (SeatTime(this).sessionEndedOnClose()) {
            // A fresh SeatTime is built for each call. The flag is cleared after prompting, so the
            // next resume does not prompt again unless the flag is set again.
            SeatTime(this).promptSession(this, null)
            SeatTime(this).setSessionEndedOnClose(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.toolbar_button_color_map_pigment_chart, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While a segue is pending, returning false leaves the tap unhandled rather than starting
        // a second activity.
        if (!_canSegue)
            return false

        return when (item.itemId) {
            R.id.action_segue_to_pigment_chart -> {
                _canSegue = false
                val intent = Intent(this, PigmentChart::class.java)
                startActivity(intent)
                true
            }
            else -> false
        }
    }

    override fun onClick(v: View?) {
        // when compares v with each layout by equality, so a null or unrelated view matches no
        // branch and is ignored.
        when (v) {
            findViewById<ConstraintLayout>(R.id.colorMapFirstColorActivatingConstraintLayout) -> {
                findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).toggleColor1Control(null)
            }
            findViewById<ConstraintLayout>(R.id.colorMapSecondColorActivatingConstraintLayout) -> {
                findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).toggleColor2Control(null)
            }
            findViewById<ConstraintLayout>(R.id.colorMapThirdColorActivatingConstraintLayout) -> {
                findViewById<ColorMapViewGroup>(R.id.colorMapColorMapViewGroup).toggleColor3Control(null)
            }
        }
    }

    /** ColorMapViewInterface */
    override fun didUpdateColor1(colorMap: ColorMapViewGroup, withColor: Int, isColor1Active: Boolean?) {
        findViewById<android.widget.TextView>(R.id.colorMapFirstColorNumberBackground).backgroundColor = withColor
        findViewById<android.widget.TextView>(R.id.colorMapFirstColorActivatedTextView).textColor = withColor
        // A null isColor1Active leaves the sign text as it is and updates only the colors; true
        // shows - and false shows +.
        when (isColor1Active) { true -> { findViewById<android.widget.TextView>(R.id.colorMapFirstColorActivatedTextView).text = "-" } false -> { findViewById<android.widget.TextView>(R.id.colorMapFirstColorActivatedTextView).text = "+" } else -> {} }
    }
    override fun didUpdateColor2(colorMap: ColorMapViewGroup, withColor: Int, isColor2Active: Boolean?) {
        findViewById<android.widget.TextView>(R.id.colorMapSecondColorNumberBackground).backgroundColor = withColor
        findViewById<android.widget.TextView>(R.id.colorMapSecondColorActivatedTextView).textColor = withColor
        // Same rule as the first color: null keeps the current sign.
        when (isColor2Active) { true -> { findViewById<android.widget.TextView>(R.id.colorMapSecondColorActivatedTextView).text = "-" } false -> { findViewById<android.widget.TextView>(R.id.colorMapSecondColorActivatedTextView).text = "+" } else -> {} }
    }
    override fun didUpdateColor3(colorMap: ColorMapViewGroup, withColor: Int, isColor3Active: Boolean?) {
        findViewById<android.widget.TextView>(R.id.colorMapThirdColorNumberBackground).backgroundColor = withColor
        findViewById<android.widget.TextView>(R.id.colorMapThirdColorActivatedTextView).textColor = withColor
        // Same rule again: null keeps the current sign and only the colors change.
        when (isColor3Active) { true -> { findViewById<android.widget.TextView>(R.id.colorMapThirdColorActivatedTextView).text = "-" } false -> { findViewById<android.widget.TextView>(R.id.colorMapThirdColorActivatedTextView).text = "+" } else -> {} }
    }
    override fun didUpdateResultingColor(colorMap: ColorMapViewGroup, withColor: Int, color1Active: Boolean, color2Active: Boolean, color3Active: Boolean) {
        findViewById<android.widget.TextView>(R.id.colorMapResultTextView).backgroundColor = withColor
        // The result swatch is hidden when no color is active and shown as soon as at least one
        // is, while its background is updated either way.
        if (!color1Active && !color2Active && !color3Active) {
            findViewById<android.widget.TextView>(R.id.colorMapResultTextView).visibility = android.view.View.INVISIBLE
        }
        else {
            findViewById<android.widget.TextView>(R.id.colorMapResultTextView).visibility = android.view.View.VISIBLE
        }
    }
    override fun didUpdateNaturalLevel(colorMap: ColorMapViewGroup, withColor: Int) {
        findViewById<android.widget.TextView>(R.id.colorMapNaturalTextView).backgroundColor = withColor
    }
    override fun didUpdateTargetLevel(colorMap: ColorMapViewGroup, withColor: Int, andDominantPigment: Int) {
        findViewById<android.widget.TextView>(R.id.colorMapTargetTextView).backgroundColor = withColor
        // The dominant pigment arrives as a color int and is painted as a plain background.
        findViewById<android.widget.TextView>(R.id.colorMapDominantTextView).backgroundColor = andDominantPigment
    }
}
