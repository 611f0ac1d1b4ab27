/*
 * Drives the diagram editor through synthetic touches on its DrawView and clicks on its panels,
 * menus and popups. It then checks the stroke history, the settings in the shared
 * DiagramEditorStackPropertyController, the preferences and the started intents. Before each test
 * a login is stored, a collection with one Female Front sheet is made and selected, and the editor
 * is opened as the app opens it. In that sequence the editor asks the sheets list for a sheet, the
 * first sheet is tapped, and RESULT_OK is handed back before a layout pass loads the history.
 * Touch helpers build straight drags, multi-point traces, taps on a child's centre and a
 * two-finger pinch; other helpers find a DrawView child by its drawable resource and pick an item
 * from its option popup.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.preferences;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.scrollTo;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import com.dalrelix.talrorex.colorsystemandroid.misc.NewTitleUseCase;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.DiagramEditorStackPropertyController;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController;
import com.dalrelix.talrorex.colorsystemandroid.models.DataPoint;
import com.dalrelix.talrorex.colorsystemandroid.models.PointData;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book.ColorBookTOC;
import edu.talrorex.colorsystem.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DiagramEditorScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so the tests can pause, resume or destroy the same editor; open replaces both this
     * field and editor.
     */
    private ActivityController<DiagramEditorScreen> controller;
    private DiagramEditorScreen editor;

    @Before
    public void openASheet() {
        storeLogin();
        ProjectController.INSTANCE.fetchProjectJSONDictionary(context);
        ProjectController.INSTANCE.createNewCollection(context, "Foils");
        // The collection is selected before createNewDiagram, which is given no collection of its
        // own.
        ProjectController.INSTANCE.selectCollection(context, ProjectController.INSTANCE.getCollections(context).size() - 1);
        ProjectController.INSTANCE.createNewDiagram(context, "Female Front", 0);
        open();
        // the tool picked in an earlier test stays picked; each test starts with the first line tool
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        tapRow(editor.findViewById(R.id.toolsFragmentRecyclerView), 0);
    }

    /** Opens the editor as the collections list does; it asks for a sheet, which is picked in the sheets list. */
    private void open() {
        // Built without an intent, the editor records a for-result request for the sheets list.
        controller = Robolectric.buildActivity(DiagramEditorScreen.class).setup();
        editor = controller.get();
        ShadowActivity.IntentForResult sheets = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(DiagramSheetsTOC.class.getName(), sheets.intent.getComponent().getClassName());
        DiagramSheetsTOC list = Robolectric.buildActivity(DiagramSheetsTOC.class, sheets.intent).setup().get();
        android.widget.GridView grid = list.findViewById(R.id.diagramSheetsTOCRecyclerView);
        // a sheet that is gone leaves the list usable
        list.diagramItemViewTapped(9);
        // The adapter's view for position 0 is built and clicked directly, which picks the first
        // sheet and finishes the list.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertTrue(list.isFinishing());
        shadowOf(editor).receiveResult(sheets.intent, Activity.RESULT_OK, null);
        // the loaded history is handed to the draw view at its next layout pass
        drawView().requestLayout();
        // Advancing the main looper clock by 100 ms runs the layout pass and any delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private DrawView drawView() {
        return editor.findViewById(R.id.diagramEditorDrawView);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        // Six evenly spaced points that include both ends: drag(40, 60, 200, 160) passes x = 40,
        // 72, 104, 136, 168, 200 and y = 60, 80, …, 160.
        float[][] points = new float[6][];
        for (int step = 0; step <= 5; step++) {
            points[step] = new float[] {fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5};
        }
        trace(points);
    }

    @Test
    public void aStrokeIsDrawnUndoneRedoneAndKeptWhenTheEditorIsLeft() throws Exception {
        // The sheet made in setup shows the female front head sheet.
        assertEquals(R.drawable.draw_section_female_front, CollectionsTOCTest.headSheet(editor));
        drag(40, 60, 200, 160);
        drag(40, 200, 120, 260);
        // Each completed drag adds one entry to the draw history.
        assertEquals(2, drawView().get_drawHistory().size());
        editor.findViewById(R.id.diagramEditorUndoButton).performClick();
        assertEquals(1, drawView().get_drawHistory().size());
        // Redo followed by undo leaves one stroke in the history and one in the undo list.
        editor.findViewById(R.id.diagramEditorRedoButton).performClick();
        editor.findViewById(R.id.diagramEditorUndoButton).performClick();

        // Tearing the editor down keeps the history as it was, and an image for the diagram's guid
        // is then on disk.
        controller.pause().stop().destroy();
        assertEquals(1, drawView().get_drawHistory().size());
        assertTrue(com.dalrelix.talrorex.colorsystemandroid.misc.ExtensionsKt.checkDiskForImageURI(context,
            ProjectController.INSTANCE.getDiagram(context).getGuid()) != null);
        // Reopening restores both the history and the undone stroke, so redo still brings the
        // stroke back; a second redo with nothing left changes nothing.
        open();
        assertEquals(1, drawView().get_drawHistory().size());
        assertEquals(1, drawView().get_undoDrawHistory().size());
        editor.findViewById(R.id.diagramEditorRedoButton).performClick();
        assertEquals(2, drawView().get_drawHistory().size());
        editor.findViewById(R.id.diagramEditorRedoButton).performClick();
        assertEquals(2, drawView().get_drawHistory().size());

        editor.findViewById(R.id.diagramEditorUndoButton).performClick();
        // A new stroke after an undo empties the undo list, so the undone stroke can no longer be
        // redone.
        drag(40, 300, 120, 300);
        assertEquals(0, drawView().get_undoDrawHistory().size());
    }

    private void runNewTitle(int menuItem, String title) {
        shadowOf(editor).clickMenuItem(menuItem);
        // The dialog is built from the intent the menu item started; the title is applied when
        // Create is pressed, and the dialog finishes.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        NewTitleDialog dialog = Robolectric.buildActivity(NewTitleDialog.class, intent).setup().get();
        dialog.<EditText>findViewById(R.id.newTitleDialogNameEditText).setText(title);
        dialog.findViewById(R.id.newTitleDialogCreateButton).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theMenuRenamesDeletesAndGoesToTheBook() {
        runNewTitle(R.id.diagramEditorRenameCollectionMenuItem, "Highlights");
        assertEquals("Highlights", ProjectController.INSTANCE.getCollections(context).get(0).getTitle());
        runNewTitle(R.id.diagramEditorRenameDiagramMenuItem, "Crown");
        assertEquals("Crown", ProjectController.INSTANCE.getDiagram(context).getTitle());

        shadowOf(editor).clickMenuItem(R.id.diagramEditorViewAllDiagramsMenuItem);
        Intent sheets = null;
        // Drains every recorded start and keeps the last one, which must be the sheets list.
        for (Intent started = shadowOf(editor).getNextStartedActivity(); started != null; started = shadowOf(editor).getNextStartedActivity()) {
            sheets = started;
        }
        assertEquals(DiagramSheetsTOC.class.getName(), sheets.getComponent().getClassName());
        // The editor is paused and resumed between menu actions, as it would be when it comes back
        // from the screen it started.
        controller.pause().resume();

        shadowOf(editor).clickMenuItem(R.id.diagramEditorSegueToCuttingBook);
        Intent book = shadowOf(editor).getNextStartedActivity();
        assertEquals(ColorBookTOC.class.getName(), book.getComponent().getClassName());
        // The book is started with the extra that asks it to go on to the cutting book.
        assertTrue(book.getBooleanExtra("segueToCuttingBookAutomatically", false));

        controller.pause().resume();
        // Deleting the selected diagram leaves the collection with no sheets, and the editor then
        // asks the sheets list for a sheet again.
        ProjectController.INSTANCE.selectDiagram(context, 0);
        shadowOf(editor).clickMenuItem(R.id.diagramEditorDeleteDiagramMenuItem);
        assertEquals(0, ProjectController.INSTANCE.getDiagramSheets(context).size());
        assertEquals(DiagramSheetsTOC.class.getName(), shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theSnapPanelSetsAndStoresTheSnapSettingsThatStrokesFollow() {
        // The looper is idled after the snap panel opens, before its switches are found.
        editor.findViewById(R.id.fragmentToolsSnapSnapButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.<Switch>findViewById(R.id.fragmentSnapToPointSwitch).setChecked(false);
        editor.<Switch>findViewById(R.id.fragmentSnapToAngleSwitch).setChecked(true);
        assertFalse(DiagramEditorStackPropertyController.INSTANCE.getSnapToPoint());
        // Reading with a default of true shows that false was written, and not that the key is
        // missing.
        assertFalse(preferences().getBoolean(context.getString(R.string.snap_to_point_preference), true));

        // A drag of 200 px across and 10 px down is about 3 degrees off level; with angle snapping
        // on, the stroke ends at the y of its start.
        drag(40, 100, 240, 110);
        PointData stroke = drawView().get_drawHistory().get(0);
        DataPoint start = stroke.getPts().get(0);
        DataPoint end = stroke.getPts().get(stroke.getPts().size() - 1);
        assertEquals(start.getY(), end.getY(), 0.5f);

        editor.<Switch>findViewById(R.id.fragmentSnapAngleLockSwitch).setChecked(true);
        // With the angle locked at 90, the drag from (100, 300) to (130, 200) ends on the x of its
        // start, as a vertical line.
        editor.<SeekBar>findViewById(R.id.fragmentSnapAngleSeekBar).setProgress(90);
        assertEquals(90, preferences().getInt(context.getString(R.string.draw_angle_preference), 0));
        drag(100, 300, 130, 200);
        stroke = drawView().get_drawHistory().get(1);
        assertEquals(stroke.getPts().get(0).getX(), stroke.getPts().get(stroke.getPts().size() - 1).getX(), 0.5f);
        // The drag from (200, 100) to (210, 200) stays vertical: its second point keeps x = 200
        // from the start and takes y = 200 from the finger.
        drag(200, 100, 210, 200);
        stroke = drawView().get_drawHistory().get(2);
        assertEquals(200, stroke.getPts().get(1).getX(), 0.5f);
        assertEquals(200, stroke.getPts().get(1).getY(), 0.5f);
    }

    @Test
    public void strokesSnapToEarlierPointsAndTheSheetsScalpPoints() throws Exception {
        // A drag ending near (63, 53) snaps its end onto the first point of the sheet's scalp
        // resource, scaled by the factor 0.413467 that the test applies to the raw coordinates.
        drag(62, 200, 63, 53);
        // The resource is read as nested JSON arrays, and the first pair inside the first entry
        // gives x and y.
        org.json.JSONArray scalp = new org.json.JSONArray(new String(editor.getResources().openRawResource(R.raw.scalp_points_female_front).readAllBytes()))
            .getJSONArray(0).getJSONArray(0);
        DataPoint end = drawView().get_drawHistory().get(0).getPts().get(1);
        assertEquals(scalp.getDouble(0) * 0.413467, end.getX(), 0.01);
        assertEquals(scalp.getDouble(1) * 0.413467, end.getY(), 0.01);

        drag(200, 260, 280, 260);
        // The third stroke starts at (66, 203), 4 px and 3 px from the first stroke's start, and
        // snaps to (62, 200).
        drag(66, 203, 200, 203);
        DataPoint start = drawView().get_drawHistory().get(2).getPts().get(0);
        assertEquals(62, start.getX(), 0.01);
        assertEquals(200, start.getY(), 0.01);
    }

    @Test
    public void theGradientPickersBarsSetTheColourThatApplyKeeps() {
        // Colour 1 is set in advance so that the change from the red bar shows by itself.
        DiagramEditorStackPropertyController.INSTANCE.setGradientColor1(0xFF123456);
        pickShape(2);
        editor.findViewById(R.id.shapeGradientFragmentColor1Button).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.<SeekBar>findViewById(R.id.gradientColorPickerRedSeekBar).setProgress(0xC8);
        dialog.findViewById(R.id.gradientColorPickerApplyButton).performClick();
        // Only the red byte changes: 0xFF123456 with red set to 0xC8 gives 0xFFC83456, and the
        // dialog closes on apply.
        assertEquals(0xFFC83456, DiagramEditorStackPropertyController.INSTANCE.getGradientColor1());
        assertFalse(dialog.isShowing());
    }

    /** Draws through the given points in one touch, as a finger tracing them. */
    private void trace(float[][] points) {
        // All events share one down time, with moves 10 ms apart and the up 10 ms after the last
        // move, at the last point.
        long now = SystemClock.uptimeMillis();
        drawView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        // With a single point the loop is skipped, and the trace is a tap: down and up at the same
        // spot.
        for (int i = 1; i < points.length; i++) {
            drawView().dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        drawView().dispatchTouchEvent(MotionEvent.obtain(now, now + points.length * 10, MotionEvent.ACTION_UP, last[0], last[1], 0));
        // Idling lets posted work, such as dialogs or new handle views, settle before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aShapeIsAClosedOutlineAndTooFewPointsAreRefused() {
        pickShape(0);
        assertEquals(com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType.SOLID_SHAPE, DiagramEditorStackPropertyController.INSTANCE.getSelectedTool());
        // Picks palette colour 3 in the shape panel.
        tapColour(editor.findViewById(R.id.shapeColorPickerFragmentColorRecyclerView), 3);

        // Five points trace a square that ends 10 px below its starting corner.
        trace(new float[][] {{60, 60}, {200, 60}, {200, 200}, {60, 200}, {60, 70}});
        assertEquals(1, drawView().get_drawHistory().size());
        assertTrue(drawView().get_drawHistory().get(0).getPts().size() >= 3);
        int picked = DiagramEditorStackPropertyController.INSTANCE.getColorDataList(context).get(3);
        // Only the RGB bits are compared, so the alpha stored with the fill does not matter.
        assertEquals(picked & 0xFFFFFF, drawView().get_drawHistory().get(0).getTC() & 0xFFFFFF);

        // A two-point trace is refused with a dialog and adds nothing to the history.
        trace(new float[][] {{250, 250}, {251, 251}});
        assertEquals(1, drawView().get_drawHistory().size());
        assertEquals(context.getString(R.string.not_enough_points), com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText(android.R.id.message));
        // the refused tap is not brought back by redo
        editor.findViewById(R.id.diagramEditorRedoButton).performClick();
        assertEquals(1, drawView().get_drawHistory().size());
    }

    /**
     * Returns the first DrawView child that is an instance of type and whose drawable was created
     * from the given resource, or null if there is none; the cast assumes each child that matches
     * the type is an ImageView.
     */
    private <T extends android.view.View> T child(Class<T> type, int drawable) {
        for (int i = 0; i < drawView().getChildCount(); i++) {
            android.view.View view = drawView().getChildAt(i);
            if (type.isInstance(view) && ((android.widget.ImageView) view).getDrawable() != null
                && shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
                return type.cast(view);
            }
        }
        return null;
    }

    /**
     * Taps by sending a one-point trace to the DrawView at the view's centre.
     */
    private void tap(android.view.View view) {
        android.graphics.PointF centre = centreOf(view);
        trace(new float[][] {{centre.x, centre.y}});
    }

    /** Taps the selection's option button and picks that item from its menu. */
    private void pickFromOptionMenu(int item) {
        // The popup's listener is called directly with the item, as a tap on that item would call
        // it.
        tap(child(android.widget.ImageView.class, R.drawable.options));
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Taps a colour in a palette list. */
    private static void tapColour(androidx.recyclerview.widget.RecyclerView colours, int position) {
        // The list is scrolled first so that the row's holder exists; the click goes to the swatch
        // view inside the row.
        scrollTo(colours, position);
        colours.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.toolsFragmentRecyclerViewItemColorView).performClick();
    }

    @Test
    public void linesAreSelectedAndADrawnLineCanBeDeletedFromItsMenu() {
        // A drawn line gets an options handle, and picking delete from it empties the history.
        drag(40, 100, 240, 100);
        pickFromOptionMenu(R.id.action_delete_line);
        assertEquals(0, drawView().get_drawHistory().size());

        drag(40, 100, 240, 100);
        pickShape(0);
        trace(new float[][] {{60, 220}, {200, 220}, {200, 300}, {60, 300}, {60, 230}});
        // Tool 1 is picked in the tools panel, so the tool in use differs from the line's tool 0.
        editor.findViewById(R.id.fragmentToolsSnapToolsButton).performClick();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        tapRow(editor.findViewById(R.id.toolsFragmentRecyclerView), 1);
        // Selector mode places selection views for the strokes, and the layout pass positions
        // them.
        editor.findViewById(R.id.diagramEditorSnapControlPointsButton).performClick();
        assertTrue(DiagramEditorStackPropertyController.INSTANCE.isInSelectorMode());
        drawView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // the line's selectors stay on the line beside the shape's
        for (int i = 0; i < drawView().getChildCount(); i++) {
            if (drawView().getChildAt(i) instanceof SelectionView && ((SelectionView) drawView().getChildAt(i)).getIndex() == 0) {
                assertEquals(100, centreOf(drawView().getChildAt(i)).y, 40);
            }
        }
        // Tapping the first selector found selects its stroke.
        tap(child(SelectionView.class, R.drawable.selector));
        // the line is selected, and the tool is its, not the one in use
        assertEquals(DiagramEditorStackPropertyController.INSTANCE.getToolDataList(context).get(0).getType(),
            DiagramEditorStackPropertyController.INSTANCE.getSelectedTool());
    }

    @Test
    public void aSheetPickedFromTheMenuBringsItsOwnStrokes() {
        // The stroke goes onto the first sheet; after sheet 1, Female Back, is picked, the editor
        // loads that sheet's empty history.
        drag(40, 100, 240, 100);
        ProjectController.INSTANCE.createNewDiagram(context, "Female Back", 1);
        shadowOf(editor).clickMenuItem(R.id.diagramEditorViewAllDiagramsMenuItem);
        ShadowActivity.IntentForResult sheets = shadowOf(editor).getNextStartedActivityForResult();
        DiagramSheetsTOC list = Robolectric.buildActivity(DiagramSheetsTOC.class, sheets.intent).setup().get();
        android.widget.GridView grid = list.findViewById(R.id.diagramSheetsTOCRecyclerView);
        grid.getAdapter().getView(1, null, grid).performClick();
        shadowOf(editor).receiveResult(sheets.intent, Activity.RESULT_OK, null);
        drawView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(0, drawView().get_drawHistory().size());
    }

    @Test
    public void shareSendsOneEmailWithTheDiagramPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drag(40, 100, 240, 100);
        shadowOf(editor).clickMenuItem(R.id.diagramEditorShareDiagramsMenuItem);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does; the send
        // intent holds the subject string and a stream.
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(context.getString(R.string.share_diagram_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // After the first start, no further chooser is started.
        for (Intent other = shadowOf(editor).getNextStartedActivity(); other != null; other = shadowOf(editor).getNextStartedActivity()) {
            assertFalse(Intent.ACTION_CHOOSER.equals(other.getAction()));
        }
    }

    @Test
    public void aPictureTakenBecomesTheSavedBackgroundAndUndoClearsIt() throws Exception {
        // The background item first asks for the camera permission.
        shadowOf(editor).clickMenuItem(R.id.diagramEditorChangeBackground);
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The grant is delivered by calling onRequestPermissionsResult with the request code 7
        // that the test passes, and queued tasks then run so the camera panel appears.
        editor.onRequestPermissionsResult(7, new String[] {android.Manifest.permission.CAMERA}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        editor.findViewById(R.id.fragmentCameraSnapBackgroundTakePictureButton).performClick();
        // The picture is saved under the diagram's guid with a _background suffix, and the test
        // waits until that bitmap can be read from disk.
        String guid = ProjectController.INSTANCE.getDiagram(context).getGuid();
        com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil(() ->
            com.dalrelix.talrorex.colorsystemandroid.misc.ExtensionsKt.checkDiskForImageBitmap(context, guid + "_background") != null);
        // DrawView's private _backgroundImage is read by reflection; undo background sets it back
        // to null.
        java.lang.reflect.Field background = DrawView.class.getDeclaredField("_backgroundImage");
        background.setAccessible(true);
        assertTrue(background.get(drawView()) != null);

        shadowOf(editor).clickMenuItem(R.id.diagramEditorUndoBackground);
        assertEquals(null, background.get(drawView()));
    }

    /** Opens the shape panel and picks that shape. */
    private void pickShape(int row) {
        // The looper runs after the panel opens so the shapes list exists, and again after the tap
        // so the choice takes effect.
        editor.findViewById(R.id.fragmentToolsSnapShapeButton).performClick();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        tapRow(editor.findViewById(R.id.shapesFragmentRecyclerView), row);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /** Scrolls a list to a row and taps it. */
    private static void tapRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        scrollTo(list, position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void eachLineToolDrawsItsStrokeInThePickedColourAndOpacity() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        androidx.recyclerview.widget.RecyclerView tools = editor.findViewById(R.id.toolsFragmentRecyclerView);
        androidx.recyclerview.widget.RecyclerView colours = editor.findViewById(R.id.toolsFragmentColorRecyclerView);
        // Colour 1 is the red picker colour, as the stroke check below shows.
        tapColour(colours, 1);
        // each swatch keeps its own colour
        scrollTo(colours, 2);
        android.graphics.drawable.GradientDrawable swatch = (android.graphics.drawable.GradientDrawable)
            colours.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.toolsFragmentRecyclerViewItemColorView).getBackground();
        scrollTo(colours, 3);
        assertEquals((int) DiagramEditorStackPropertyController.INSTANCE.getColorDataList(context).get(2), swatch.getColor().getDefaultColor());
        // At opacity 0 strokes still get alpha 0x80, so each stroke's colour is red's RGB with
        // 0x80 in the top byte.
        editor.<SeekBar>findViewById(R.id.toolsFragmentOpacitySeekBar).setProgress(0);
        int red = androidx.core.content.res.ResourcesCompat.getColor(editor.getResources(), R.color.colorPickerRed, null);
        // Each tool draws its own horizontal line, tool i at y = 40 + 40i, and stroke i records
        // that tool's type ordinal.
        for (int i = 0; i < tools.getAdapter().getItemCount(); i++) {
            tapRow(tools, i);
            drag(40, 40 + i * 40, 240, 40 + i * 40);
            PointData stroke = drawView().get_drawHistory().get(i);
            assertEquals(DiagramEditorStackPropertyController.INSTANCE.getToolDataList(context).get(i).getType().ordinal(), stroke.getDT());
            assertEquals((red & 0xFFFFFF) | 0x80000000, stroke.getTC());
        }
    }

    @Test
    public void editLineRestylesTheLineAndApplyEndsTheEdit() {
        drag(40, 100, 240, 100);
        pickFromOptionMenu(R.id.action_edit_line);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertTrue(DiagramEditorStackPropertyController.INSTANCE.isInEditOrCameraMode());

        // Colour 2 in the edit palette is the orange picker colour; applying writes it onto the
        // line and leaves edit mode.
        tapColour(editor.findViewById(R.id.fragmentDrawEditColorRecyclerView), 2);
        editor.findViewById(R.id.fragmentDrawEditModeApplyButton).performClick();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        int orange = androidx.core.content.res.ResourcesCompat.getColor(editor.getResources(), R.color.colorPickerOrange, null);
        assertEquals(orange & 0xFFFFFF, drawView().get_drawHistory().get(0).getTC() & 0xFFFFFF);
        assertFalse(DiagramEditorStackPropertyController.INSTANCE.isInEditOrCameraMode());
    }

    @Test
    public void shapePointsAreDeletedButNotBelowThreeAndTheShapeIsDeleted() {
        pickShape(0);
        trace(new float[][] {{60, 60}, {200, 60}, {200, 200}, {60, 200}, {60, 70}});
        // Deletes one point at a time down to three: a 5-point shape goes to 4 and then 3, and the
        // next delete is refused with the must_have_3_points dialog.
        int points = drawView().get_drawHistory().get(0).getPts().size();
        assertTrue(points > 3);
        for (int expected = points - 1; expected >= 3; expected--) {
            deleteSelectedShapePoint();
            assertEquals(expected, drawView().get_drawHistory().get(0).getPts().size());
        }
        deleteSelectedShapePoint();
        assertEquals(3, drawView().get_drawHistory().get(0).getPts().size());
        assertEquals(context.getString(R.string.must_have_3_points), com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText(android.R.id.message));

        // Tapping the resize handle selects the shape again before it is deleted.
        tap(child(ShapeModifyView.class, R.drawable.resize));
        pickFromOptionMenu(R.id.action_delete_shape);
        assertEquals(0, drawView().get_drawHistory().size());
    }

    private void deleteSelectedShapePoint() {
        // Each delete taps the first resize handle found and picks delete point, then idles so the
        // history updates.
        tap(child(ShapeModifyView.class, R.drawable.resize));
        pickFromOptionMenu(R.id.action_delete_point);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.graphics.PointF centreOf(android.view.View view) {
        // getHitRect gives the bounds in the parent's coordinates, so for a DrawView child the
        // centre can be fed straight to the DrawView as a touch point.
        android.graphics.Rect hit = new android.graphics.Rect();
        view.getHitRect(hit);
        return new android.graphics.PointF(hit.exactCenterX(), hit.exactCenterY());
    }

    @Test
    public void theHandlesBendReshapeAndMoveALine() {
        // Snap to point is off so the handles end where the finger lifts.
        DiagramEditorStackPropertyController.INSTANCE.setSnapToPoint(false);
        drag(40, 100, 240, 100);
        java.util.List<DataPoint> points = drawView().get_drawHistory().get(0).getPts();
        assertEquals(2, points.size());
        // Dragging from the line's middle (140, 100) bends it: a third point is added at index 2,
        // where the finger lifts.
        drag(140, 100, 150, 180);
        points = drawView().get_drawHistory().get(0).getPts();
        assertEquals(3, points.size());
        assertEquals(150, points.get(2).getX(), 1);
        assertEquals(180, points.get(2).getY(), 1);
        // Child 3 is the handle for point 1, the line's far end, and dragging it moves that point
        // to (250, 60).
        android.graphics.PointF end = centreOf(drawView().getChildAt(3));
        drag(end.x, end.y, 250, 60);
        points = drawView().get_drawHistory().get(0).getPts();
        assertEquals(250, points.get(1).getX(), 1);
        assertEquals(60, points.get(1).getY(), 1);

        android.graphics.PointF move = centreOf(child(android.widget.ImageView.class, R.drawable.move_entire));
        // The move handle shifts every point by (30, 40): (40, 100) becomes (70, 140), (250, 60)
        // becomes (280, 100) and (150, 180) becomes (150, 220).
        drag(move.x, move.y, move.x + 30, move.y + 40);
        points = drawView().get_drawHistory().get(0).getPts();
        assertEquals(70, points.get(0).getX(), 1);
        assertEquals(140, points.get(0).getY(), 1);
        assertEquals(280, points.get(1).getX(), 1);
        assertEquals(220, points.get(2).getY(), 1);

        // a handle drag that the system cancels leaves the line
        move = centreOf(child(android.widget.ImageView.class, R.drawable.move_entire));
        long now = SystemClock.uptimeMillis();
        drawView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, move.x, move.y, 0));
        drawView().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, move.x, move.y, 0));
        assertEquals(1, drawView().get_drawHistory().size());
    }

    @Test
    public void aShapePointIsDraggedToANewPlace() {
        DiagramEditorStackPropertyController.INSTANCE.setSnapToPoint(false);
        pickShape(0);
        trace(new float[][] {{60, 60}, {200, 60}, {200, 200}, {60, 200}, {60, 70}});
        ShapeModifyView handle = child(ShapeModifyView.class, R.drawable.resize);
        // The drag starts on the handle's own point, and the handle's index is read again after
        // the drag.
        DataPoint before = drawView().get_drawHistory().get(0).getPts().get(handle.getIndexOfPoint());
        drag(before.getX(), before.getY(), 120, 130);
        DataPoint after = drawView().get_drawHistory().get(0).getPts().get(handle.getIndexOfPoint());
        assertEquals(120, after.getX(), 1);
        assertEquals(130, after.getY(), 1);
    }

    /** Two fingers spread apart on the zoom layout, as a pinch out. */
    private void pinchOut(android.view.View view) {
        long now = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Both fingers stay on the vertical middle and spread from 90 px to 150 px on either side,
        // in ten steps of 6 px, 20 ms apart.
        for (int step = 0; step <= 10; step++) {
            float spread = 90 + step * 6;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - spread;
            at[0].y = cy;
            at[1].x = cx + spread;
            at[1].y = cy;
            // Step 0 adds the second finger with POINTER_DOWN for index 1 after a plain DOWN for
            // the first; step 10 lifts the second finger with POINTER_UP.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                : step == 10 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // One second of idle time lets the zoom settle before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void aPinchZoomsInAndTheHandlesKeepTheirPlaceAtTheirScreenSize() {
        DiagramEditorStackPropertyController.INSTANCE.setSnapToPoint(false);
        drag(40, 100, 240, 100);
        // The width of child 3, an end handle, before zooming.
        float width = drawView().getChildAt(3).getLayoutParams().width;
        com.otaliastudios.zoom.ZoomLayout zoom = editor.findViewById(R.id.diagramEditorZoomLayout);
        float before = zoom.getEngine().getZoom();
        pinchOut(zoom);
        assertTrue(zoom.getEngine().getZoom() > before);

        drag(40, 200, 240, 200);
        android.view.View end = drawView().getChildAt(3);
        // Handles shrink by the zoom ratio so they keep their screen size; for example, if zoom
        // went from 1 to 2, a 60 px handle would be laid out 30 px wide, yet its centre still sits
        // on the line's end at (240, 200).
        assertEquals(width * before / zoom.getEngine().getZoom(), end.getLayoutParams().width, 1);
        assertEquals(240, centreOf(end).x, 1.5f);
        assertEquals(200, centreOf(end).y, 1.5f);
    }

    @Test
    public void sliceAndGradientShapesKeepTheirFillAndTheSliderSetsTheAngle() throws Exception {
        // A four-point trace with shape 1 is stored as a slice shape.
        pickShape(1);
        trace(new float[][] {{60, 60}, {200, 60}, {200, 200}, {60, 70}});
        assertEquals(com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType.SLICE_SHAPE.ordinal(), drawView().get_drawHistory().get(0).getDT());

        tapRow(editor.findViewById(R.id.shapesFragmentRecyclerView), 2);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        CircularGradientSlider slider = editor.findViewById(R.id.fragmentShapeGradientCircularSlider);
        // The slider is drawn once into an offscreen bitmap before its private thumb fields are
        // read.
        slider.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field thumbX = CircularGradientSlider.class.getDeclaredField("mThumbX");
        java.lang.reflect.Field thumbY = CircularGradientSlider.class.getDeclaredField("mThumbY");
        thumbX.setAccessible(true);
        thumbY.setAccessible(true);
        long now = SystemClock.uptimeMillis();
        int x = thumbX.getInt(slider);
        int y = thumbY.getInt(slider);
        // Dragging the thumb to the top middle sets the gradient angle to π/2, within 0.05.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, 0, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 0, 0));
        assertEquals(Math.PI / 2, DiagramEditorStackPropertyController.INSTANCE.getGradientAngle(), 0.05);

        trace(new float[][] {{60, 220}, {200, 220}, {200, 300}, {60, 230}});
        PointData gradient = drawView().get_drawHistory().get(1);
        assertEquals(com.dalrelix.talrorex.colorsystemandroid.misc.DrawViewToolType.GRADIENT_SHAPE.ordinal(), gradient.getDT());
        assertEquals(Math.PI / 2, gradient.getAngle(), 0.05);
        // The gradient stroke keeps the current angle and the two gradient colours, in order.
        assertEquals(java.util.Arrays.asList(DiagramEditorStackPropertyController.INSTANCE.getGradientColor1(),
            DiagramEditorStackPropertyController.INSTANCE.getGradientColor2()), gradient.getClr());
    }
}
