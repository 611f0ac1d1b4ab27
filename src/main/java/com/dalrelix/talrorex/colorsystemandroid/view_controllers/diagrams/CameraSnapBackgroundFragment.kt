/*
 * Hosts a camera-capture control panel: the inflated layout's picture button and seek bar are
 * wired to this fragment, which forwards them to the host context's CameraSnapBackgroundInterface.
 * onAttach stores the host as the listener before any view exists. onViewCreated then registers
 * this fragment as the button's click listener and the seek bar's change listener. Button presses
 * become cameraButtonPressed and seek bar progress becomes zoomChanged.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar

import androidx.fragment.app.Fragment

import edu.talrorex.colorsystem.R

class CameraSnapBackgroundFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    interface CameraSnapBackgroundInterface {
        fun cameraButtonPressed()
        fun zoomChanged(zoom: Int)
    }

    private var _listener: CameraSnapBackgroundInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement the interface throws at once, so a
        // missing host implementation fails on attach rather than when a button is pressed.
        if (context is CameraSnapBackgroundInterface)
            _listener = context
        else
            throw RuntimeException(context.toString() + " must implement CameraSnapBackgroundInterface")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_snap_background, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.fragmentCameraSnapBackgroundTakePictureButton).setOnClickListener(this)
        requireView().findViewById<SeekBar>(R.id.fragmentCameraSnapBackgroundSeekBar).setOnSeekBarChangeListener(this)
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Every progress change is forwarded as the zoom value unchanged, including changes not
        // made by the user, since fromUser is not checked.
        _listener?.zoomChanged(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    override fun onClick(v: View?) {
        when (v) {
            // The clicked view is compared with a fresh lookup of the picture button; clicks from
            // any other view do nothing.
            requireView().findViewById<ImageButton>(R.id.fragmentCameraSnapBackgroundTakePictureButton) -> _listener?.cameraButtonPressed()
        }
    }
}
