/*
 * Shows the stored diagram collections in a vertical RecyclerView and reloads them from
 * ProjectController on every onResume, opening the new-collection dialog whenever the loaded list
 * is empty. Tapping a row asks ProjectController to select that collection and then opens
 * DiagramEditorScreen. Swiping a row asks for confirmation before the adapter deletes the
 * collection. Results come back through onActivityResult: a created collection rebuilds the list,
 * a dismissal with no data closes the screen, and a return from the editor offers a project
 * backup. The menu, the tap handler and showNewCollectionView share the _canSegue flag, which is
 * set back to true only in onResume or when selecting a collection fails.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrelix.talrorex.colorsystemandroid.misc.NewTitleUseCase
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_CREATE_COLLECTION
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_SEGUE_BACK_FROM_DIAGRAM_EDITOR
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.SwipeToDeleteCallback
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.misc.showDismissAlertWithCallback
import com.dalrelix.talrorex.colorsystemandroid.misc.showYesNoAlertWithYesCallback
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramCollection
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime
import edu.talrorex.colorsystem.R
import java.util.ArrayList

/**
 * Lists diagram collections and launches the new-collection dialog (REQUEST_CODE_CREATE_COLLECTION)
 * and the diagram editor (REQUEST_CODE_SEGUE_BACK_FROM_DIAGRAM_EDITOR); _canSegue lets only one of those launches start until onResume
 * runs again.
 */
class CollectionsTOC : AppCompatActivity() {

    /**
     * Replaced by buildRecyclerView on every rebuild and null until the first onResume, so before
     * then the menu's itemCount check compares null with 0 and passes false to the dialog.
     */
    private var _recyclerViewAdapter: CollectionsTOCRecyclerViewAdapter? = null
    /**
     * Holds the list loaded in onResume; rebuilds started from onActivityResult and
     * collectionItemViewTapped hand the adapter a freshly loaded list rather than this field.
     */
    private var _dataList: ArrayList<DiagramCollection> = arrayListOf()
    private var _canSegue: Boolean = true
    private var _isCreateCollectionDialogShowing: Boolean = false

    /**
     * Kept so that buildRecyclerView can detach the previous helper before it attaches a new one;
     * otherwise each rebuild would stack another swipe handler on the same RecyclerView.
     */
    private var _itemTouchHelper: ItemTouchHelper? = null

    /**
     * Used in onResume to log the visit and to prompt for a session when the last one ended on
     * close.
     */
    private val seatTime = SeatTime(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collections_toc)

        this.title = getString(R.string.collections)

        // Vertical list layout
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.collectionsTOCRecyclerView).layoutManager = linearLayoutManager

        val verticalSpacingDecoration = RVItemVerticalSpace()
        verticalSpacingDecoration.verticalSpacingDecoration(5)
        findViewById<RecyclerView>(R.id.collectionsTOCRecyclerView).addItemDecoration(verticalSpacingDecoration)

        this.setOrientation(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_button_new_collection, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While a launch is pending, menu taps are reported as unhandled, so a second dialog or
        // editor cannot be stacked on the first.
        if (!_canSegue) {
            return false
        }

        if (item.itemId == R.id.action_add_collection) {
            _isCreateCollectionDialogShowing = true
            // For example, with zero rows the adapter reports 0 and true is passed, so the dialog
            // is told the list is empty.
            showNewCollectionView(_recyclerViewAdapter?.itemCount == 0)
            return true
        }

        return false
    }

    override fun onResume() {
        super.onResume()

        // This must be reset before the empty-list check, or showNewCollectionView would return
        // early and no dialog would open.
        _canSegue = true
        _dataList = ProjectController.getCollections(this)
        if(_dataList.isEmpty()) {
            showNewCollectionView(true)
        }
        // The list is built even when the dialog was just launched, so the empty list sits behind
        // it.
        buildRecyclerView(_dataList)

        seatTime.logAction("Collections.kt onResume()", "viewed collections")
        // The flag is cleared after prompting, so later resumes do not prompt again.
        if (seatTime.sessionEndedOnClose()) {
            seatTime.promptSession(this, null)
            seatTime.setSessionEndedOnClose(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The new-collection dialog started from showNewCollectionView.
        if (requestCode == REQUEST_CODE_CREATE_COLLECTION) {
            // A null result intent is ignored here; the list is still reloaded by onResume, which
            // Android runs after onActivityResult when this screen returns to the foreground.
            if (data != null) {
                // New Collection
                if (data.getBooleanExtra("collectionCreated", false)) {
                    buildRecyclerView(ProjectController.getCollections(this))
                }

                // Dismissed without data - close this screen
                if (data.getBooleanExtra("dismissedWithNoData", false)) {
                    finish()
                }
            }
        } else if(requestCode == REQUEST_CODE_SEGUE_BACK_FROM_DIAGRAM_EDITOR) {
            // Offer to back up the project after returning from the diagram editor
            val builderBackup = Dialog(this)
            builderBackup.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back or an outside tap closes the offer without backing up.
            builderBackup.setCancelable(true)
            builderBackup.setContentView(R.layout.dialog_restore_and_backup_project)

            val btnDismiss = builderBackup.findViewById(R.id.restoreAndBackupProjectDialogDismissButton) as Button
            val message = builderBackup.findViewById(R.id.restoreAndBackupProjectDialogMessageEditText) as EditText
            val actionButton = builderBackup.findViewById(R.id.restoreAndBackupProjectDialogActionButton) as Button

            btnDismiss.setOnClickListener { builderBackup.dismiss() }

            message.setText(getString(R.string.back_up_project_message))
            actionButton.text = getString(R.string.create_backup)
            actionButton.setOnClickListener {
                // backupProject reports a success flag through the callback, and each outcome
                // shows an alert whose dismissal also closes the backup dialog.
                ProjectController.backupProject(this) {
                        success ->

                    if (success) {
                        this@CollectionsTOC.showDismissAlertWithCallback(
                            getString(R.string.success),
                            getString(R.string.project_backed_up)
                        ) {
                            builderBackup.dismiss()
                        }
                    } else {
                        this@CollectionsTOC.showDismissAlertWithCallback(
                            getString(R.string.uh_oh),
                            getString(R.string.connection_issue)
                        ) {
                            builderBackup.dismiss()
                        }
                    }
                }
            }

            builderBackup.show()
        }
    }

    private fun buildRecyclerView(dataList: ArrayList<DiagramCollection>) {

        // Detaches the old helper from the RecyclerView before a new one replaces it.
        _itemTouchHelper?.attachToRecyclerView(null)
        _itemTouchHelper = null

        // Each rebuild creates a new adapter over the list that was passed in, and the adapter
        // then keeps its own reference to it.
        _recyclerViewAdapter = CollectionsTOCRecyclerViewAdapter(dataList, this, this)
        val recyclerView = findViewById<RecyclerView>(R.id.collectionsTOCRecyclerView)
        recyclerView.adapter = _recyclerViewAdapter

        val swipeHandler = object:
            SwipeToDeleteCallback(context = this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                this@CollectionsTOC.showYesNoAlertWithYesCallback(
                    getString(R.string.are_you_sure_delete_collection),
                    getString(R.string.cannot_be_undone)
                ) { yesTapped ->

                    if(yesTapped){
                        // adapterPosition is read when Yes is tapped; if this removes the last
                        // row, the count drops to 0 and the new-collection dialog opens with
                        // isDataSetEmpty true.
                        _recyclerViewAdapter?.removeAt(viewHolder.adapterPosition)
                        if(_recyclerViewAdapter?.itemCount == 0){
                            showNewCollectionView(true)
                        }
                    }else{
                        // On No, redrawing the row brings it back, because ItemTouchHelper left it
                        // swiped out of view.
                        _recyclerViewAdapter?.notifyItemChanged(viewHolder.adapterPosition)
                    }
                }
            }
        }

        _itemTouchHelper = ItemTouchHelper(swipeHandler)
        _itemTouchHelper?.attachToRecyclerView(findViewById<RecyclerView>(R.id.collectionsTOCRecyclerView))
    }

    private fun showNewCollectionView(isDataSetEmpty: Boolean){
        if(!_canSegue) {
            return
        }
        _canSegue = false

        _isCreateCollectionDialogShowing = true
        // The dialog learns its use case and whether the list is empty from these extras, and its
        // result comes back under REQUEST_CODE_CREATE_COLLECTION.
        val intent = Intent(this, NewTitleDialog::class.java)
        intent.putExtra(
            "newTitleUseCase",
            NewTitleUseCase.USE_CASE_CREATE_NEW_COLLECTION
        )
        intent.putExtra("isDataSetEmpty", isDataSetEmpty)
        startActivityForResult(intent, REQUEST_CODE_CREATE_COLLECTION)
    }

    /**
     * Called by the adapter's row click listener with the position captured when the row was
     * bound.
     */
    fun collectionItemViewTapped(position: Int){
        if (!_canSegue) {
            return
        }

        _canSegue = false

        // On failure nothing is launched, so _canSegue is reset at once; the list is rebuilt from
        // the stored collections.
        val collectionDidSelect = ProjectController.selectCollection(this, position)
        if (collectionDidSelect) {
            val intent = Intent(this, DiagramEditorScreen::class.java)
            // _canSegue stays false until onResume runs after the editor returns.
            startActivityForResult(intent, REQUEST_CODE_SEGUE_BACK_FROM_DIAGRAM_EDITOR)
        } else {
            _canSegue = true
            buildRecyclerView(ProjectController.getCollections(this))
        }
    }
}
