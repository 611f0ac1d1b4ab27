/*
 * Table-of-contents screen for the color book. Each onResume reloads the chapter dictionary,
 * rebuilds the list with ColorBookTOCRecyclerViewAdapter and logs the visit through SeatTime. A
 * tapped row calls recyclerViewItemTapped, which opens PDFScreen at that row's start page and
 * saves the scroll position for the next rebuild. An intent extra,
 * segueToCuttingBookAutomatically, can open PDFScreen at the last viewed page without a tap.
 * _canSegue is cleared whenever PDFScreen is started and set again in onResume.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWithCallback
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ChaptersController
import com.dalrelix.talrorex.colorsystemandroid.models.ChaptersJSONDictionary
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime

import edu.talrorex.colorsystem.R

class ColorBookTOC : AppCompatActivity() {

    private var _isTablet = false
    private var _scrollPosition = 0
    private var _canSegue = true

    private var seatTime = SeatTime(this)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_book_toc)

        // The flag comes from a resource, so it follows the device configuration. It is passed
        // straight to setOrientation.
        val isTablet = resources.getBoolean(R.bool.isTablet)
        _isTablet = isTablet

        if (_isTablet) {
            setOrientation(true)
        }
        else if (!_isTablet) {
            setOrientation(false)
        }

        title = getString(R.string.TOC)

        // Handles the launch intent the same way as a later one, so an automatic segue request
        // also works when the activity is first created.
        onNewIntent(intent)
    }

    override fun onResume() {

        super.onResume()
        _canSegue = true

        Log.d("devTag", "onResume")

        // Runs on every resume, so the list is rebuilt each time the user returns from PDFScreen.
        loadData()

        seatTime.logAction("ColorBookTOC.kt onResume()", "viewed table of contents")
        // A session marked as ended on close is prompted once. The flag is then cleared so later
        // resumes don't prompt again.
        if(seatTime.sessionEndedOnClose()) {
            seatTime.promptSession(this,null)
            seatTime.setSessionEndedOnClose(false)
        }
    }

    private fun loadData() {
        //need to show an alert if there is an error retrieving the chapter titles
        val chaptersDictionary = ChaptersController.fetchChaptersDictionary(this)
        if (chaptersDictionary != null) {
            buildRecyclerView(chaptersDictionary)
        }
        else {

            val alertTitle = getString(R.string.uh_oh)
            val alertMessage = "${getString(R.string.problem_loading_chapter_structure)}: ${getString(R.string.contact_administrator)} "

            // Without the chapter structure the screen has nothing to show, so dismissing the
            // alert closes the activity.
            showDismissAlertWithCallback(alertTitle, alertMessage) {
                this.finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)

        val bundle = intent?.extras
        if (bundle != null) {
            val canSegueToCuttingBook = bundle.getBoolean("segueToCuttingBookAutomatically", false)
            if (canSegueToCuttingBook) {
                val orientation = resources.configuration.orientation
                // Tablets segue only while _canSegue is set. Phones segue only in landscape,
                // whatever _canSegue holds, so a phone in portrait never segues here.
                if ((_canSegue && _isTablet) || (!_isTablet && (orientation == Configuration.ORIENTATION_LANDSCAPE))) {
                    _canSegue = false
                    val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    // Falls back to page 1 when no last viewed page has been stored.
                    val pageNumber: Int = sharedPref.getInt(getString(R.string.last_viewed_color_book_page), 1)
                    val intent = Intent(this, PDFScreen::class.java)
                    intent.putExtra("_pageNumber", pageNumber)
                    startActivity(intent)
                }
            }
        }
    }

    private fun buildRecyclerView(dataList: ChaptersJSONDictionary) {
        findViewById<RecyclerView>(R.id.colorBookTOCRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val itemSpacingDecoration = RVItemVerticalSpace()
        itemSpacingDecoration.verticalSpacingDecoration(5)
        val adapter = ColorBookTOCRecyclerViewAdapter(dataList, this, this)
        findViewById<RecyclerView>(R.id.colorBookTOCRecyclerView).adapter = adapter
        // The spacing is added once, though loadData builds the list again on every resume.
        if (findViewById<RecyclerView>(R.id.colorBookTOCRecyclerView).itemDecorationCount == 0) {
            findViewById<RecyclerView>(R.id.colorBookTOCRecyclerView).addItemDecoration(itemSpacingDecoration)
        }

        // _scrollPosition stays 0 until a row is tapped, so the first build starts at the top.
        findViewById<RecyclerView>(R.id.colorBookTOCRecyclerView).scrollToPosition(_scrollPosition)
    }

    fun recyclerViewItemTapped(scrollPosition: Int, pageStart: Int) {
        // Ignores further taps until onResume sets the flag again, so a quick second tap can't
        // start another PDFScreen.
        if (!_canSegue) { return }
        _canSegue = false
        _scrollPosition = scrollPosition
        val intent = Intent(this, PDFScreen::class.java)
        intent.putExtra("_pageNumber", pageStart)
        startActivity(intent)
    }
}
