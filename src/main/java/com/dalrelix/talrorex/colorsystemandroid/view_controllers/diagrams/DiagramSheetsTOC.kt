/*
 * Shows the project's diagram sheets as a grid and lets the user select one, which finishes this
 * screen. Each resume reloads the sheets from ProjectController. If there are none, it opens
 * CreateDiagramScreen for a result, and a back press from there with the list still empty routes
 * to CollectionsTOC. Once _seguedBackWithNoCreation is set from that result, later onResume calls
 * return early. _canSegue keeps a double tap from selecting twice.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.GridView

import androidx.appcompat.app.AppCompatActivity

import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_CREATE_DIAGRAM
import com.dalrelix.talrorex.colorsystemandroid.misc.RVItemVerticalSpace
import com.dalrelix.talrorex.colorsystemandroid.misc.setOrientation
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramSheet
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime

import edu.talrorex.colorsystem.R

class DiagramSheetsTOC : AppCompatActivity()
{
  private var seatTime: SeatTime = SeatTime(this)
  private var _seguedBackWithNoCreation = false
  private var _dataList = ArrayList<DiagramSheet>()
  private var _canSegue  = true

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_diagram_sheets_toc)
    // Clears any selected diagram on entry, so onBackPressed sees -1 unless a selection was made
    // after this point.
    ProjectController.clearDiagramSelection()

    title = getString(R.string.diagrams)

    val itemDecoration = RVItemVerticalSpace()
    itemDecoration.verticalSpacingDecoration(5)

    this.setOrientation(true)
  }

  override fun onResume()
  {
    super.onResume()

    // Set in onActivityResult, which runs before this resume; returning here keeps the empty-list
    // check from opening the create screen again.
    if(_seguedBackWithNoCreation)
      return

    _canSegue = true

    _dataList = ProjectController.getDiagramSheets(this)

    // With no sheets, the create screen opens at once under REQUEST_CODE_CREATE_DIAGRAM so its
    // back result comes back here.
    if (_dataList.isEmpty()) //need to create a new sheet first
    {
      val addNewDiagramView = Intent(this@DiagramSheetsTOC, CreateDiagramScreen::class.java)

      @Suppress("DEPRECATION")
      startActivityForResult(addNewDiagramView, REQUEST_CODE_CREATE_DIAGRAM)
    }

    // The grid is built even when the list is empty and the create screen has just been launched,
    // in which case it has no cells.
    buildRecyclerView(_dataList)

    seatTime.logAction("DiagramSheetsTOC.kt onResume()","viewed diagram sheets table of contents")
    if(seatTime.sessionEndedOnClose())
    {
      seatTime.promptSession(this, null)
      seatTime.setSessionEndedOnClose(false)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
  {
    super.onActivityResult(requestCode, resultCode, data)

    // Only CreateDiagramScreen's back press returns an intent; a successful create sets its result
    // with no data, so that path is skipped here.
    if(requestCode == REQUEST_CODE_CREATE_DIAGRAM && data != null)  //they haven't created a diagram
    {
      // A missing extra defaults to true, so any intent returned under this request code counts as
      // backing out.
      _seguedBackWithNoCreation = data.getBooleanExtra("pressedBackWithNoCreation", true)
      if(_seguedBackWithNoCreation)
      {
        if(_dataList.isEmpty())
        {
          val intent = Intent(this, CollectionsTOC::class.java)
          intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
          startActivity(intent)
        }
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean
  {
    // Inflate the menu; this adds items to the action bar
    val buttonInflater: MenuInflater = menuInflater
    buttonInflater.inflate(R.menu.toolbar_button_new_collection, menu)
    return true
  }

  override fun onBackPressed()
  {
    super.onBackPressed()
    // -1 means no diagram is selected, and then the user is sent to CollectionsTOC with the
    // activities above it cleared.
    if (ProjectController.currentDiagramIndex != -1)
    {
      finish()
    }
    else
    {
      val intent = Intent(this, CollectionsTOC::class.java)
      intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
      startActivity(intent)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean
  {
    return when (item.itemId)
    {
      R.id.action_add_collection ->
      {
        segueToCreateNewDiagramScreen()
        true
      }
      else -> false
    }
  }

  private fun segueToCreateNewDiagramScreen()
  {
   startActivity(Intent(this@DiagramSheetsTOC, CreateDiagramScreen::class.java))
  }

  private fun buildRecyclerView(dataList: ArrayList<DiagramSheet>)
  {
    val diagramsTOCAdapter = DiagramSheetsTOCGridViewAdapter(dataList, this, this)

    findViewById<GridView>(R.id.diagramSheetsTOCRecyclerView).apply {
      adapter = diagramsTOCAdapter
    }
  }

  fun diagramItemViewTapped(itemIndex: Int)
  {
    // Guards against double taps starting two selections; it is reset in onResume, or at once
    // when the selection fails.
    if (_canSegue)
    {
      _canSegue = false

      val selectResult: Boolean = ProjectController.selectDiagram(this, itemIndex)
      if (selectResult)
      {
        // On success this screen closes, leaving the chosen diagram selected in ProjectController.
        finish()
      }
      else
      {
        _canSegue = true
        // On failure the sheets are reloaded from ProjectController and the grid rebuilt, so it
        // shows the current list.
        _dataList = ProjectController.getDiagramSheets(this)
        buildRecyclerView(_dataList)
      }
    }
  }
}
