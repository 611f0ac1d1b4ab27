/*
 * Keeps the snap panel and the editor's shared snap state in step. When the view is created, the
 * switches and the seek bar are filled from DiagramEditorStackPropertyController, and only then
 * are the listeners attached. After that, each user change is written both to the controller and
 * to the app's private preference file. A single onCheckedChanged serves all three switches and
 * tells them apart by view id.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController
import edu.talrorex.colorsystem.R

/**
 * The snap panel of ToolsSnapHolderFragment: snap to point, snap to angle, angle lock and the lock
 * angle. Each control sets DiagramEditorStackPropertyController and stores the setting under the
 * preference key that DiagramEditorScreen reads back when it starts.
 */
class SnapFragment : Fragment(), CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_snap, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Values are set while no listeners are attached, so filling the controls does not call
        // back into onCheckedChanged or onProgressChanged and rewrite the same preferences.
        view.findViewById<Switch>(R.id.fragmentSnapToPointSwitch).isChecked = DiagramEditorStackPropertyController.snapToPoint
        view.findViewById<Switch>(R.id.fragmentSnapToAngleSwitch).isChecked = DiagramEditorStackPropertyController.snapToAngle
        view.findViewById<Switch>(R.id.fragmentSnapAngleLockSwitch).isChecked = DiagramEditorStackPropertyController.angleLock
        view.findViewById<SeekBar>(R.id.fragmentSnapAngleSeekBar).progress = DiagramEditorStackPropertyController.drawAngle
        showAngle()
        view.findViewById<Switch>(R.id.fragmentSnapToPointSwitch).setOnCheckedChangeListener(this)
        view.findViewById<Switch>(R.id.fragmentSnapToAngleSwitch).setOnCheckedChangeListener(this)
        view.findViewById<Switch>(R.id.fragmentSnapAngleLockSwitch).setOnCheckedChangeListener(this)
        view.findViewById<SeekBar>(R.id.fragmentSnapAngleSeekBar).setOnSeekBarChangeListener(this)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Each branch updates the controller and yields that setting's key resource. Any id other
        // than the two snap switches, including a null buttonView, counts as the angle-lock
        // switch.
        val key = when (buttonView?.id) {
            R.id.fragmentSnapToPointSwitch -> {
                DiagramEditorStackPropertyController.snapToPoint = isChecked
                R.string.snap_to_point_preference
            }
            R.id.fragmentSnapToAngleSwitch -> {
                DiagramEditorStackPropertyController.snapToAngle = isChecked
                R.string.snap_to_angle_preference
            }
            else -> {
                DiagramEditorStackPropertyController.angleLock = isChecked
                R.string.angle_lock_preference
            }
        }
        preferences().edit().putBoolean(getString(key), isChecked).apply()
    }

    /**
     * fromUser is ignored, so every progress value is stored and shown. For example, progress 45
     * sets drawAngle to 45, saves 45 and shows "45°".
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        DiagramEditorStackPropertyController.drawAngle = progress
        preferences().edit().putInt(getString(R.string.draw_angle_preference), progress).apply()
        showAngle()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Reads the controller rather than the seek bar. requireView throws if the fragment has no
     * view.
     */
    private fun showAngle() {
        val angleText = "${DiagramEditorStackPropertyController.drawAngle}°"
        requireView().findViewById<TextView>(R.id.fragmentSnapAngleTextView).text = angleText
    }

    /**
     * requireContext throws if the fragment is not attached.
     */
    private fun preferences() = requireContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
}
