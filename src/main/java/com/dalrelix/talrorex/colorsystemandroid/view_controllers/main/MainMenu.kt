package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.models.MenuRecyclerItem
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import com.dalrelix.talrorex.colorsystemandroid.seattime.StopSessionBackgroundListener
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book.ColorBookTOC
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map.ColorMapScreen
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams.CollectionsTOC
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.video.VideoTOC

import edu.talrorex.colorsystem.R

/**
 * This is the main menu. It is displayed to the user after they log in and
 * displays a column of rectangles with content titles. Tapping on these rectangles takes
 * the user to the TOC of the selected content.
 */
class MainMenu : AppCompatActivity() {

    //  Class variables.
    private var _canSegue = true
    /**
     * Both are created while the activity is being constructed, before onCreate, so their
     * constructors receive an activity that is not yet attached.
     */
    private val seatTime = SeatTime(this)
    private val stopSessionBackgroundListener = StopSessionBackgroundListener(this, this)
    private var appObserver: StopSessionBackgroundListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        //  LifeCycle Override function.
        //  Functions overridden so the view controller can use them.
        //  State preserved if object is killed by the operating system.
        //  Layout of class defined.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)
        //  Set up buttons, get state, etc.
        setUpStartStopButton()
        //  Listen for pauses
        appObserver = stopSessionBackgroundListener
        // The observer is added to the process lifecycle on every onCreate and removed in
        // onDestroy, so only live MainMenu instances are registered.
        ProcessLifecycleOwner.get().lifecycle.addObserver(stopSessionBackgroundListener)
        //  Setting screen orientation
        setOrientation(true)
        //  Defining menu and creating it on the TableView.
        val menuItems = createMenuItems()
        // The order of items built here must match the position mapping in onItemTapped.
        buildRecyclerView(menuItems)
    }

    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(stopSessionBackgroundListener)
        super.onDestroy()
    }

    override fun onResume() {
        //  State is focused.
        //  When the view loads, we make sure to reset the start/stop button.
        super.onResume()
        //  Ensures user can only segue once to avoid multiple subsequent functions running
        _canSegue = true
        // Refreshes the button because the session may have changed while another screen was
        // showing.
        updateStartStopButton()
        seatTime.logAction("MainMenu.kt onResume()", "viewed main menu")
        // The flag is cleared after prompting so the prompt appears only once per recorded close.
        if (seatTime.sessionEndedOnClose()) {
            seatTime.promptSession(this, this)
            seatTime.setSessionEndedOnClose(false)
        }
    }

    /* Toolbar menu button */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        //  Boolean: True for menu to be displayed
        //  For options menu to be implemented.
        //  Inflating the options menu in the upper toolbar.
        menuInflater.inflate(R.menu.toolbar_button_main_options, menu)
        return true
    }   //  END: Create options menu

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (!_canSegue) {
            // While a segue is pending, every menu item is reported as unhandled.
            return false
        }

        // _canSegue is set back to true only in onResume, when the user returns to this screen.
        if (id == R.id.action_options) {
            //  Denoting that the user tapped the options screen.
            _canSegue = false
            //  The user has tapped the settings menu button.
            val segueToMenuScreen = Intent(this, OptionsScreen::class.java)
            //  Segues to the selected screen.
            startActivity(segueToMenuScreen)
            return true
        }

        //  Return statement for function. This raises an error if it isn't added.
        return false

    }   //  END: Options Item Selected

    /**
     * Creating menu item objects.
     *
     * @return: list of the menu items for the main menu.
     */
    private fun createMenuItems(): java.util.ArrayList<MenuRecyclerItem> {

        //  Building the main menu as a list.
        val menuItems = java.util.ArrayList<MenuRecyclerItem>()

        //  The color book option
        val colorBookTitle = getString(R.string.theColorBook)
        // Index 0 opens ColorBookTOC in onItemTapped; the boolean's meaning is defined by
        // MenuRecyclerItem.
        menuItems.add(MenuRecyclerItem(colorBookTitle, true, R.drawable.book_btn))

        //  The videos option
        val videosTitle = getString(R.string.videos)
        menuItems.add(MenuRecyclerItem(videosTitle, false, R.drawable.video_btn))

        //  The collections option
        val collectionsTitle = getString(R.string.diagrams)
        menuItems.add(MenuRecyclerItem(collectionsTitle, true, R.drawable.diagram_btn))

        //  The interactive color map option
        val colorMapTitle = getString(R.string.interactive_color_map)
        menuItems.add(MenuRecyclerItem(colorMapTitle, false, R.drawable.color_map_btn))

        //  Returning the array list of menu items.
        return menuItems
    }

    /**
     * Builds the UI menu screen recycler view table for the user to use in the app.
     * This method is the basic outline, and the drawing of the UI elements is done by the cells that are put in this
     * recycler view.
     *
     * @param dataList: A list of the menu recycler items to be put as cells.
     */
    private fun buildRecyclerView(dataList: ArrayList<MenuRecyclerItem>) {

        //  Setting recycler view layout
        val mainMenuRecyclerView = findViewById(R.id.mainMenuRecyclerView) as RecyclerView
        mainMenuRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        //  Declaring custom item spacing for table view
        val recyclerItemVerticalSpace = RVItemVerticalSpace()
        // Each cell gets 20 units of vertical gap.
        recyclerItemVerticalSpace.verticalSpacingDecoration(20)

        //  Setting the custom recycler view adapter; decides how cells draw UI.
        val recyclerViewAdapter = MainMenuRecyclerViewAdapter(dataList, this)
        findViewById<RecyclerView>(R.id.mainMenuRecyclerView).adapter = recyclerViewAdapter

        //  Defining item spacing for table view; preventing item spacing from being 0 between cells.
        findViewById<RecyclerView>(R.id.mainMenuRecyclerView).addItemDecoration(recyclerItemVerticalSpace)
    }

    private fun setUpStartStopButton(){
        // The listener is attached once; updateStartStopButton then sets the text and colour from
        // the current session state.
        findViewById<Button>(R.id.start_stop_button).setOnClickListener { didTapStartStopButton() }
        updateStartStopButton()
    }

    private fun didTapStartStopButton() {
        if(seatTime.sessionIsActive()){
            // The button is refreshed only on success; a failed stop is printed and the button
            // keeps showing an active session.
            seatTime.stopSession(false){success ->
                if(success){
                    updateStartStopButton()
                }else{
                    println("Failed to end session MainMenu.kt didTapStartStopButton()")
                }
            }
        }else{
            // On failure the button is not changed and SeatTime handles the failure using this
            // activity.
            seatTime.startSessionAndGetKey { success ->
                if(success){
                    updateStartStopButton()
                }else{
                    seatTime.startSessionFailed(this)
                }
            }
        }
    }

    fun updateStartStopButton(){
        val startStopButton = findViewById(R.id.start_stop_button) as Button
        if(seatTime.sessionIsActive()){
            startStopButton.setBackgroundColor(ContextCompat.getColor(this, R.color.drawRed))
            // The label is hard-coded rather than taken from string resources, unlike the other
            // text on this screen.
            startStopButton.text = "End Session"
        }else{
            startStopButton.setBackgroundColor(ContextCompat.getColor(this, R.color.drawGreen))
            startStopButton.text = "Begin Seat-Time Session"
        }
    }

    /**
     * Opens the screen belonging to the tapped menu cell.
     *
     * @param position: The index of the cell tapped.
     */
    fun onItemTapped(position: Int) {

        //  Ensuring the user only segues as many times as they tap.
        if (!_canSegue) {
            // The flag stays false after a segue until onResume runs again.
            return
        }
        // The flag is cleared before the position check, so an out-of-range position blocks all
        // later taps until onResume.
        _canSegue = false

        //  Getting destination view controller to segue to
        val destinationViewController: Class<*>
        // Positions follow the order in createMenuItems: 0 book, 1 videos, 2 diagrams, 3 colour
        // map.
        when (position) {
            0 -> destinationViewController = ColorBookTOC::class.java
            1 -> destinationViewController = VideoTOC::class.java
            2 -> destinationViewController = CollectionsTOC::class.java
            3 -> destinationViewController = ColorMapScreen::class.java
            else -> return
        }

        val segueToViewController = Intent(this, destinationViewController)
        startActivity(segueToViewController)
    }
}    //  END: Main Menu
