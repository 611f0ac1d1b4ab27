/*
 * Lets the user pick a female or male head-sheet section and a title, then creates a diagram
 * through ProjectController and opens the editor on it. The two gender buttons rebuild the section
 * list, reset the chosen index to 0 and reload the grid. Grid taps come back through
 * diagramSelectionTapped, which copies the item's title into the text field and records its index.
 * The create action reads _headSheetDataList at _selectedSection, so the two are always replaced
 * together. _canSegue blocks a second create until the screen resumes again.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView

import androidx.appcompat.app.AppCompatActivity

import com.dalrelix.talrorex.colorsystemandroid.misc.HeadSheetSections
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_CREATE_DIAGRAM
import com.dalrelix.talrorex.colorsystemandroid.misc.REQUEST_CODE_DIAGRAM_SELECTED
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramSelection
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime

import edu.talrorex.colorsystem.R

class CreateDiagramScreen : AppCompatActivity(), View.OnClickListener
{
  private var _headSheetDataList = ArrayList<DiagramSelection>()
  private var _selectedSection = 0
  private var _canSegue  = true
  // SeatTime is built with this activity; onResume uses it to log the visit and, if a session
  // ended on close, to prompt a new one.
  private var seatTime: SeatTime = SeatTime(this)

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_create_diagram_screen)

    title = getString(R.string.create_new_Diagram)

    val femaleButton = findViewById<Button>(R.id.createDiagramSheetFemaleSegmentController)
    femaleButton.setOnClickListener(this)

    val maleButton = findViewById<Button>(R.id.createDiagramSheetMaleSegmentController)
    maleButton.setOnClickListener(this)

    val clearTitleButton = findViewById<Button>(R.id.createDiagramScreenClearTitleButton)
    clearTitleButton.setOnClickListener(this)

    // Starts on the female list with its first section chosen and its title filled in.
    selectMaleFemaleButton(true)
  }

  override fun onResume()
  {
    super.onResume()

    // Re-enabled on every resume, so after coming back from the editor another diagram can be
    // created.
    _canSegue = true
    seatTime.logAction("CreateDiagramScreen.kt onResume()","creating new diagram")
    if(seatTime.sessionEndedOnClose())
    {
      seatTime.promptSession(this, null)
      seatTime.setSessionEndedOnClose(false)
    }
  }

  override fun onClick(buttonTapped: View?)
  {
    // Matches the tapped view against each button by identity, looking each one up again on every
    // click.
    when (buttonTapped)
    {
      findViewById<Button>(R.id.createDiagramSheetFemaleSegmentController) ->  selectMaleFemaleButton(true)
      findViewById<Button>(R.id.createDiagramSheetMaleSegmentController)  -> selectMaleFemaleButton(false)
      findViewById<Button>(R.id.createDiagramScreenClearTitleButton) -> findViewById<EditText>(
        R.id.createDiagramScreenDiagramTitleEditText).text.clear()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean
  {
    // Inflate the menu; this adds items to the action bar
    val menuInflater = menuInflater
    menuInflater.inflate(R.menu.toolbar_button_new_diagram, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean
  {
    // While a create is in flight the tap is ignored rather than creating a second diagram.
    if(!_canSegue)
      return false

    return when (item.itemId)
    {
      R.id.action_create_diagram ->
      {
        _canSegue = false

        val selectedTitle = findViewById<EditText>(R.id.createDiagramScreenDiagramTitleEditText).text.toString()
        // The section's enum ordinal, not the grid index, is what gets passed on as the section
        // code.
        val selectedHeadsheetSectionCode = _headSheetDataList[_selectedSection].section.ordinal

        ProjectController.createNewDiagram(this,selectedTitle, selectedHeadsheetSectionCode)

        // Selects the last sheet in the freshly loaded list, treating it as the one just created.
        val indexOfNewestItem = ProjectController.getDiagramSheets(this).lastIndex
        val selectResult: Boolean = ProjectController.selectDiagram(this, indexOfNewestItem)
        if(selectResult)
        {
          val newDiagramMainScreen = Intent(this@CreateDiagramScreen, DiagramEditorScreen::class.java)
          // CLEAR_TOP with SINGLE_TOP reuses an editor already on the back stack and clears the
          // activities above it, instead of stacking a new editor.
          newDiagramMainScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

          // REQUEST_CODE_DIAGRAM_SELECTED marks a successful creation; onBackPressed uses
          // REQUEST_CODE_CREATE_DIAGRAM instead.
          this.setResult(REQUEST_CODE_DIAGRAM_SELECTED)
          startActivity(newDiagramMainScreen)
        }
        else
        {
          // If the selection fails the screen just closes, with no result set in this branch.
          finish()
        }

        true
      }
      else -> false
    }
  }

  override fun onBackPressed()
  {
    // The extra tells DiagramSheetsTOC.onActivityResult that the user left without creating
    // anything.
    val intent = Intent()
    intent.putExtra("pressedBackWithNoCreation", true)

    setResult(REQUEST_CODE_CREATE_DIAGRAM, intent)
    finish()
  }

  private fun selectMaleFemaleButton(isFemaleButton: Boolean)
  {
    // Built first because createDiagramSelectionData also replaces _headSheetDataList, which the
    // title line below reads.
    var imageGridData = createDiagramSelectionData(isFemaleButton)

    val femaleButton = findViewById<Button>(R.id.createDiagramSheetFemaleSegmentController)
    femaleButton.isSelected = isFemaleButton

    val maleButton = findViewById<Button>(R.id.createDiagramSheetMaleSegmentController)
    maleButton.isSelected = !isFemaleButton

    // Index 0 is the only item created with selected = true, so the title matches the highlighted
    // cell.
    findViewById<EditText>(R.id.createDiagramScreenDiagramTitleEditText)
                .setText(_headSheetDataList[0].title)

    buildRecyclerView(imageGridData)
  }

  // Each branch adds five sections in the order front, back, top, left, right, and flags only the
  // first as selected, which matches the reset of _selectedSection to 0.
  private fun createDiagramSelectionData(isFemale: Boolean): ArrayList<DiagramSelection>
  {
    val dataItemList: ArrayList<DiagramSelection> = ArrayList()

    if(isFemale)
    {
      dataItemList.add(
        DiagramSelection(
          getString(R.string.female_front),
          R.drawable.section_btn_female_front,
          HeadSheetSections.HEADSHEET_SECTION_FEMALE_FRONT, true))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.female_back),
          R.drawable.section_btn_female_back,
          HeadSheetSections.HEADSHEET_SECTION_FEMALE_BACK, false))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.female_top),
          R.drawable.section_btn_female_top,
          HeadSheetSections.HEADSHEET_SECTION_FEMALE_TOP, false))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.female_left),
          R.drawable.section_btn_female_left,
          HeadSheetSections.HEADSHEET_SECTION_FEMALE_LEFT, false))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.female_right),
          R.drawable.section_btn_female_right,
          HeadSheetSections.HEADSHEET_SECTION_FEMALE_RIGHT, false))
    }
    else //males
    {
      dataItemList.add(
        DiagramSelection(
          getString(R.string.male_front),
          R.drawable.section_btn_men_front,
          HeadSheetSections.HEADSHEET_SECTION_MENS_FRONT, true))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.male_back),
          R.drawable.section_btn_men_back,
          HeadSheetSections.HEADSHEET_SECTION_MENS_BACK, false))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.male_top),
          R.drawable.section_btn_men_top,
          HeadSheetSections.HEADSHEET_SECTION_MENS_TOP, false))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.male_left),
          R.drawable.section_btn_men_left,
          HeadSheetSections.HEADSHEET_SECTION_MENS_LEFT, false))

      dataItemList.add(
        DiagramSelection(
          getString(R.string.male_right),
          R.drawable.section_btn_men_right,
          HeadSheetSections.HEADSHEET_SECTION_MENS_RIGHT, false))
    }

    _headSheetDataList = dataItemList
    _selectedSection = 0

    return dataItemList
  }

  private fun buildRecyclerView(dataList: ArrayList<DiagramSelection>)
  {
    // A new adapter is made on each gender change; it shares dataList, the same list now held in
    // _headSheetDataList, so its flag changes are seen here.
    val diagramSelectionAdapter = CreateDiagramHeadSheetGridViewAdapter(dataList, this)

    findViewById<GridView>(R.id.createDiagramScreenGridView).apply {
      adapter = diagramSelectionAdapter
    }
  }

  // Called by the grid adapter after it has moved the selected flag. Only the title and index are
  // updated here, so a title the user typed is replaced on every tap.
  fun diagramSelectionTapped(indexOfItemTapped: Int)
  {
    val diagramItem = _headSheetDataList[indexOfItemTapped]
    findViewById<EditText>(R.id.createDiagramScreenDiagramTitleEditText).setText(diagramItem.title)

    _selectedSection = indexOfItemTapped
  }
}
