package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWithCallback
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.OptionItem
import com.dalrelix.talrorex.colorsystemandroid.models.OptionSection
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import edu.talrorex.colorsystem.R

/**
 * Options Screen
 * The Options Screen displays settings to configure the app. This screen contains a recycler view
 * configured with section data - project settings, display settings.
 *
 */

class OptionsScreen: AppCompatActivity() {


    /**
     * Built at construction with the activity as context, before onCreate has run; it is reused
     * for the session prompt and for action logging.
     */
    var seatTime: SeatTime = SeatTime(this)
    private var _settingsDataList: ArrayList<OptionSection> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options_screen)
        setTitle(getString(R.string.options))
        var itemDecoration = RVItemVerticalSpace()
        // Adds 5 of vertical spacing between rows; it is added once in onCreate, while later
        // rebuilds only replace the adapter and layout manager.
        itemDecoration.verticalSpacingDecoration(5)
        findViewById<RecyclerView>(R.id.settingsScreenRecyclerView).addItemDecoration(itemDecoration)
        buildRecyclerView(createOptionsItems())
    }

    override fun onResume() {
        super.onResume()
        // log the view and prompt a new session if the last one ended when the app was closed
        seatTime.logAction("OptionsScreen.kt onResume()", "viewed options")
        // The flag is cleared only after the prompt is requested, so each close-ended session
        // prompts once on the next resume of this screen.
        if (seatTime.sessionEndedOnClose()) {
            seatTime.promptSession(this, null)
            seatTime.setSessionEndedOnClose(false)
        }
    }

    // Create and/or update our project settings data to reflect change to option(s).
    // Return an arrayList of settings-items to display on the settings screen.
    private fun createOptionsItems(): ArrayList<OptionSection> {
        val sharedPreferences = getSharedPreferences(
            getString(R.string.preference_file_key),
            Context.MODE_PRIVATE)
        val projectSettingsOptions = ArrayList<OptionItem>()
        projectSettingsOptions.add(OptionItem(
            getString(R.string.create_backup),
            null
        ))
        projectSettingsOptions.add(OptionItem(
            getString(R.string.restore_project),
            null
        ))
        val displaySettingsOptions = ArrayList<OptionItem>()
        displaySettingsOptions.add(OptionItem(
            getString(R.string.book_input_color),
            sharedPreferences.getInt(getString(R.string.book_input_color_shared_preference), 0)
        ))
        val projectSettingsSection = OptionSection(getString(R.string.project_settings), projectSettingsOptions)
        val displaySettingsSection = OptionSection(getString(R.string.display_settings), displaySettingsOptions)
        // A fresh list is assigned rather than cleared, so the adapter built earlier keeps its old
        // list while settingTappedAt reads this new one; the rebuild on dismiss keeps the two in
        // step.
        _settingsDataList = ArrayList()
        _settingsDataList.add(projectSettingsSection)
        _settingsDataList.add(displaySettingsSection)
        return _settingsDataList
    }

    // Build RecyclerView using OptionsRecyclerViewAdapter with our data set from "createOptionsItems()"
    private fun buildRecyclerView(dataList: ArrayList<OptionSection>) {
        // Called again after every color change, replacing the layout manager and adapter instead
        // of notifying the existing adapter.
        findViewById<RecyclerView>(R.id.settingsScreenRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        var recyclerViewAdapter = OptionsRecyclerViewAdapter(dataList, this)
        findViewById<RecyclerView>(R.id.settingsScreenRecyclerView).adapter = recyclerViewAdapter
    }

    // Handle functionality for settings item that was tapped.
    // Functionality displays a dialog with a message and buttons for certain conditions.
    fun settingTappedAt(sectionIndex: Int, optionIndex: Int) {
        // The indices come from the adapter and must address _settingsDataList as last built by
        // createOptionsItems; out-of-range values throw.
        val option = _settingsDataList[sectionIndex].options[optionIndex]
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back or an outside tap closes any of the three dialogs, which for the color picker also
        // triggers the list rebuild.
        dialog.setCancelable(true)
        // Case restore project option selected in project settings section.
        // Restore project dialog lets the user restore their backed up project or dismiss.
        if (option.title == getString(R.string.restore_project)) {
            // Restore and backup reuse one layout, with the message text and action button label
            // set per case.
            dialog.setContentView(R.layout.dialog_restore_and_backup_project)
            var restoreAndBackupProjectDialogMessageEditText = dialog.findViewById<EditText>(R.id.restoreAndBackupProjectDialogMessageEditText)
            val restoreAndBackupProjectDialogActionButton = dialog.findViewById<Button>(R.id.restoreAndBackupProjectDialogActionButton)
            val restoreAndBackupProjectDialogDismissButton = dialog.findViewById<Button>(R.id.restoreAndBackupProjectDialogDismissButton)
            SeatTime(this).logAction("OptionsScreen.kt settingTappedAt(sectionIndex,optionIndex)", "viewed restore project")
            restoreAndBackupProjectDialogDismissButton.setOnClickListener {
                dialog.dismiss()
            }
            restoreAndBackupProjectDialogMessageEditText.setText(getString(R.string.restore_project_messages))
            restoreAndBackupProjectDialogActionButton.setText(getString(R.string.restore_project))
            restoreAndBackupProjectDialogActionButton.setOnClickListener {
                // The callback may run after the dialog or activity is gone; each outcome ends by
                // dismissing the dialog through the alert's callback.
                ProjectController.restoreProject(this) { success ->
                    if (success) {
                        seatTime.logAction("OptionsScreen.kt settingTappedAt(sectionIndex,optionIndex)", "restored backup") // log this action with seat time
                        showDismissAlertWithCallback(getString(R.string.success), getString(R.string.project_restored)) {
                            dialog.dismiss()
                        }
                    } else
                        showDismissAlertWithCallback(getString(R.string.uh_oh), getString(R.string.connection_issue)) {
                            dialog.dismiss()
                        }
                }
            }
        }
        // Case backup option selected in project settings section.
        // Create backup dialog prompts user to back up their project to restore later.
        else if (option.title == getString(R.string.create_backup)) {
            dialog.setContentView(R.layout.dialog_restore_and_backup_project)
            val restoreAndBackupProjectDialogMessageEditText = dialog.findViewById<EditText>(R.id.restoreAndBackupProjectDialogMessageEditText)
            val restoreAndBackupProjectDialogActionButton = dialog.findViewById<Button>(R.id.restoreAndBackupProjectDialogActionButton)
            var restoreAndBackupProjectDialogDismissButton = dialog.findViewById<Button>(R.id.restoreAndBackupProjectDialogDismissButton)
            restoreAndBackupProjectDialogDismissButton.setOnClickListener { dialog.dismiss() }
            restoreAndBackupProjectDialogMessageEditText.setText(getString(R.string.back_up_project_message))
            restoreAndBackupProjectDialogActionButton.setText(getString(R.string.create_backup))
            restoreAndBackupProjectDialogActionButton.setOnClickListener {
                ProjectController.backupProject(this) { success ->
                    if (success) {
                        seatTime.logAction("OptionsScreen.kt settingTappedAt(sectionIndex,optionIndex)", "backed up project") // log this action with seat time
                        showDismissAlertWithCallback(getString(R.string.success), getString(R.string.project_backed_up)) {
                            dialog.dismiss()
                        }
                    } else
                        showDismissAlertWithCallback(getString(R.string.uh_oh), getString(R.string.connection_issue)) {
                            dialog.dismiss()
                        }
                }
            }
        }
        // Case user tapped book input color option in display settings box.
        // Color picker dialog setup and displayed so they can change input color.
        else if (option.title == getString(R.string.book_input_color)) {
            // Set before show so that closing the picker by any path (selection, back, outside
            // tap) rebuilds the list and shows the newly saved input color.
            dialog.setOnDismissListener {
                val optionsItems = createOptionsItems() // reload our data for reflecting updates in the optionsRV
                buildRecyclerView(optionsItems)
            }
            dialog.setContentView(R.layout.dialog_color_picker)
            var gridView = dialog.findViewById<GridView>(R.id.colorPickerGridView)
            var dataArray = createColorData()
            // The grid adapter gets this activity, which it may use to save the chosen color and
            // close the dialog.
            gridView.adapter = ColorPickerScreenGridViewAdapter(dataArray, this)
        }
        dialog.show()
    }

    // build data for color picker screen grid view
    private fun createColorData(): ArrayList<Int> {
        // The order added here is the order of the cells in the color picker grid, twelve in all.
        val colors = java.util.ArrayList<Int>()
        val color1 = ResourcesCompat.getColor(resources, R.color.colorPickerBlue, null)
        val color2 = ResourcesCompat.getColor(resources, R.color.colorPickerRed, null)
        val color3 = ResourcesCompat.getColor(resources, R.color.colorPickerOrange, null)
        val color4 = ResourcesCompat.getColor(resources, R.color.colorPickerYellow, null)
        val color5 = ResourcesCompat.getColor(resources, R.color.colorPickerGreen, null)
        val color6 = ResourcesCompat.getColor(resources, R.color.colorPickerPurple, null)
        val color7 = ResourcesCompat.getColor(resources, R.color.colorPickerPink, null)
        val color8 = ResourcesCompat.getColor(resources, R.color.colorPickerTeal, null)
        val color9 = ResourcesCompat.getColor(resources, R.color.colorPickerDarkRed, null)
        val color10 = ResourcesCompat.getColor(resources, R.color.colorPickerDarkGreen, null)
        val color11 = ResourcesCompat.getColor(resources, R.color.colorPickerDarkBlue, null)
        val color12 = ResourcesCompat.getColor(resources, R.color.colorPickerBrown, null)
        colors.add(color1)
        colors.add(color2)
        colors.add(color3)
        colors.add(color4)
        colors.add(color5)
        colors.add(color6)
        colors.add(color7)
        colors.add(color8)
        colors.add(color9)
        colors.add(color10)
        colors.add(color11)
        colors.add(color12)
        return colors
    }
}
