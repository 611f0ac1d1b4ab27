/*
 * Shows the progress of a PDF download by polling the file through PDFController every 200 ms on a
 * Timer thread and passing the percentage to the progress bar on the UI thread. The host activity
 * must implement DownloadPDFInterface. Attaching starts the poll, and the interface receives
 * completion, cancellation and re-download calls. After 75 ticks with no write activity reported,
 * the download is cancelled and a retry button appears; clicking it restarts the poll. The single
 * _timer field is replaced on each start and cancelled in onDestroy.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.dalrelix.talrorex.colorsystemandroid.model_controllers.PDFController

import edu.talrorex.colorsystem.R

import kotlinx.android.synthetic.main.fragment_pdfdownload_progress.view.*

import java.util.Timer
import java.util.TimerTask

class PDFDownloadProgressFragment : Fragment(), View.OnClickListener {

    private var _listener: DownloadPDFInterface? = null
    private var _timer: Timer? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DownloadPDFInterface) {
            _listener = context
            startDownloadTimer()
        } else {
            // Attaching to a host without the interface fails at once instead of leaving _listener
            // null.
            throw RuntimeException(context.toString() + "must implement OnFragmentInteractionListener")
        }
    }

    private fun startDownloadTimer() {
        // Without an attached context nothing is scheduled, since every tick looks up the file
        // through the context.
        if (context == null) {
            return
        }
        // Any earlier timer is cancelled first so that a restart does not leave it scheduling
        // further runs.
        _timer?.cancel()
        _timer = null
        _timer = Timer("PDF Progress timer", false)

        // These counters live in the closure, so each start begins with 75 ticks and a previous
        // length of 0. At 200 ms a tick, 75 ticks is 15 seconds without a reset.
        var resetCountdown = 75
        var previousFileLength = 0L
        _timer?.scheduleAtFixedRate(object: TimerTask() {
            override fun run() {
                resetCountdown--
                val length = PDFController.getPDFFile(context!!).length()
                // Write activity reported against the previous tick's length restarts the stall
                // countdown.
                if(PDFController.isWritingToPDFFile(context!!, previousFileLength)) {
                    resetCountdown = 75
                    Log.d("developerTag", "countdown reset")
                }
                previousFileLength = length
                val percentage = PDFController.getDownloadPercentage(length, context!!)
                // The percentage is computed on the timer thread, but views may only be changed on
                // the UI thread.
                requireActivity().runOnUiThread {
                    updateProgressBar(percentage)
                }

                // Completion needs both a percentage of at least 100 and PDFController's own
                // completion check.
                if (percentage >= 100 && PDFController.isDownloadComplete(context!!)) {
                    _timer?.cancel()

                    requireActivity().runOnUiThread {
                        _listener?.downloadCompleted()
                    }
                }

                // Zero is reached after 75 ticks with no reset. Cancelling the timer stops further
                // ticks, so the count does not go below zero.
                if (resetCountdown == 0) {
                    _listener?.cancelDownload()
                    _timer?.cancel()

                    // showDownloadButton posts its own work to the UI thread, so it is called here
                    // directly from the timer thread.
                    showDownloadButton()
                }
            }
        }, 0, 200)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pdfdownload_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().pdfProgressDownloadFragmentDownloadButton).visibility = INVISIBLE
        (requireView().pdfProgressDownloadFragmentDownloadButton).isEnabled = false

        (requireView().pdfProgressDownloadFragmentDownloadButton).setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        when (v) {
            (requireView().pdfProgressDownloadFragmentDownloadButton) -> {
                (requireView().pdfDownloadProgressBar).visibility = VISIBLE
                (requireView().pdfDownloadFragmentProgressTextView).visibility = VISIBLE
                (requireView().pdfDownloadFragmentPleaseWaitTextView).text = getString(R.string.pdf_download_progress)

                (requireView().pdfProgressDownloadFragmentDownloadButton).visibility = INVISIBLE
                (requireView().pdfProgressDownloadFragmentDownloadButton).isEnabled = false
                // The host restarts the download before polling resumes with a fresh countdown.
                _listener?.reDownloadPDF()
                startDownloadTimer()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops polling so that no further ticks read the file or reach the activity after
        // destruction.
        _timer?.cancel()
    }

    interface DownloadPDFInterface {
        fun reDownloadPDF()
        fun downloadCompleted()
        fun cancelDownload()
    }

    internal fun updateProgressBar(progress: Int) {
        // A posted update can arrive after the view is destroyed, so it returns quietly when the
        // bar is missing.
        if (view?.findViewById<ProgressBar>(R.id.pdfDownloadProgressBar) == null) {
            return
        }
        (requireView().pdfDownloadProgressBar).max = 100
        (requireView().pdfDownloadProgressBar).progress = progress
        // For example, 42 is shown as "42%". At 100 or more, the wait text also switches to the
        // finished message.
        val progressText = "$progress%"
        (requireView().pdfDownloadFragmentProgressTextView).text = progressText
        if (progress >= 100) {
            (requireView().pdfDownloadFragmentPleaseWaitTextView).text = getString(R.string.pdf_finished_downloading)
        }
    }

    fun showDownloadButton() {
        requireActivity().runOnUiThread {
            // The view may be gone by the time this runs (the fragment was replaced).
            if (view == null) return@runOnUiThread
            (requireView().pdfDownloadProgressBar).visibility = INVISIBLE
            (requireView().pdfDownloadFragmentProgressTextView).visibility = INVISIBLE

            // The failure text is the error line, a blank line, then the connection-issue line.
            val failureDetailsText = "${getString(R.string.error_downloading_pdf)}\n" +
                    "\n" +
                    getString(R.string.connection_issue)

            (requireView().pdfDownloadFragmentPleaseWaitTextView).text = failureDetailsText

            (requireView().pdfProgressDownloadFragmentDownloadButton).visibility = VISIBLE
            (requireView().pdfProgressDownloadFragmentDownloadButton).isEnabled = true
        }
    }
}
