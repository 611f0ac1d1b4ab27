/*
 * Exercises the collections list activity together with the project singleton
 * ProjectController.INSTANCE, which the tests change directly and the activities read. Each test
 * stores a login and loads the project first. It then builds activities by hand and carries
 * requests and results between them through Robolectric's shadow records, because nothing starts
 * them on its own. Helpers read collection titles from the singleton, run an activity that was
 * started for a result and hand back its result, reload the project through the splash screen, and
 * read the editor's head sheet by reflection. The tests cover creating and deleting collections,
 * making a diagram from a head sheet, row images, a corrupt saved project and the backup offer.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.preferences;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.scrollTo;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.swipe;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrelix.talrorex.colorsystemandroid.misc.NewTitleUseCase;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController;
import com.dalrelix.talrorex.colorsystemandroid.models.DiagramCollection;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.main.SplashScreen;
import edu.talrorex.colorsystem.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTOCTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBehindTheLogin() {
        storeLogin();
        ProjectController.INSTANCE.fetchProjectJSONDictionary(context);
    }

    /**
     * Titles come back in the singleton's collection order, so the string form compares order as
     * well as content.
     */
    private static ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<>();
        for (DiagramCollection collection : ProjectController.INSTANCE.getCollections(RuntimeEnvironment.getApplication())) {
            titles.add(collection.getTitle());
        }
        return titles;
    }

    private static RecyclerView list(CollectionsTOC collections) {
        return collections.findViewById(R.id.collectionsTOCRecyclerView);
    }

    /** Runs the activity that was started for a result, and hands its result back. */
    private static <T extends Activity> T runForResult(Activity caller, Class<T> type, java.util.function.Consumer<T> use) {
        // Takes the next for-result request recorded on the caller and fails unless it targets the
        // expected class.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // The started activity is built from the request's own intent, so it receives the caller's
        // extras.
        T started = Robolectric.buildActivity(type, request.intent).setup().get();
        use.accept(started);
        // The result code and intent that the started activity set are delivered to the caller,
        // and the looper runs its queued tasks so the caller's reaction (a new row, finishing) has
        // happened before the method returns.
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return started;
    }

    @Test
    public void anEmptyListAsksForACollectionWhoseTitleBecomesARowAndBackingOutCloses() {
        // With no collections, building the list starts the new title dialog for a result; typing
        // a title and pressing Create finishes the dialog and adds that row at position 0.
        CollectionsTOC collections = Robolectric.buildActivity(CollectionsTOC.class).setup().get();
        NewTitleDialog dialog = runForResult(collections, NewTitleDialog.class, newTitle -> {
            newTitle.<EditText>findViewById(R.id.newTitleDialogNameEditText).setText("Balayage");
            newTitle.findViewById(R.id.newTitleDialogCreateButton).performClick();
        });
        assertTrue(dialog.isFinishing());
        assertEquals("Balayage", list(collections).findViewHolderForAdapterPosition(0).itemView
            .<TextView>findViewById(R.id.collectionsTOCRecyclerViewItemTextView).getText().toString());

        // Deleting the only collection and building a fresh list brings the dialog back; backing
        // out of it with onBackPressed makes the list finish as well.
        ProjectController.INSTANCE.deleteCollection(context, ProjectController.INSTANCE.getCollections(context).get(0));
        CollectionsTOC empty = Robolectric.buildActivity(CollectionsTOC.class).setup().get();
        runForResult(empty, NewTitleDialog.class, Activity::onBackPressed);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void aSwipedCollectionIsDeletedOnlyWhenConfirmed() throws Exception {
        ProjectController.INSTANCE.createNewCollection(context, "Foils");
        ProjectController.INSTANCE.createNewCollection(context, "Ombre");
        CollectionsTOC collections = Robolectric.buildActivity(CollectionsTOC.class).setup().get();

        // Swiping row 0 (Foils, created first) raises a confirmation; button2 is the alert's
        // negative button, so both rows stay.
        swipe(list(collections), 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(collections).getAdapter().getItemCount());

        swipe(list(collections), 0);
        // button1 is the positive button; the deletion shows in the adapter, in the singleton and
        // after the project is reloaded from storage.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(collections).getAdapter().getItemCount());
        assertEquals("[Ombre]", String.valueOf(titles()));
        assertEquals("[Ombre]", String.valueOf(titlesAfterRestart()));
    }

    /** The project as the app finds it when it starts again: the splash screen loads it from storage. */
    private ArrayList<String> titlesAfterRestart() {
        // Building the splash screen reloads the project; the wait ends when the stored last
        // viewed page reads 1, and the default of -5 keeps a missing key from ending it.
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitUntil(() -> preferences().getInt(context.getString(R.string.last_viewed_color_book_page), -5) == 1);
        return titles();
    }

    /** The head sheet drawable the editor's draw view shows. */
    static int headSheet(DiagramEditorScreen editor) throws Exception {
        // Reads DrawView's private _currentHeadSheetImageID by reflection, so renaming that field
        // breaks this helper and the editor tests that share it.
        Field id = DrawView.class.getDeclaredField("_currentHeadSheetImageID");
        id.setAccessible(true);
        return (int) id.get(editor.findViewById(R.id.diagramEditorDrawView));
    }

    @Test
    public void aNewDiagramFromAHeadSheetOpensInTheEditorAndIsKept() throws Exception {
        ProjectController.INSTANCE.createNewCollection(context, "Foils");
        CollectionsTOC collections = Robolectric.buildActivity(CollectionsTOC.class).setup().get();
        // a row whose collection is gone leaves the list usable
        collections.collectionItemViewTapped(5);
        scrollTo(list(collections), 0);
        // Tapping the row starts the editor for a result; the editor asks the sheets list for a
        // sheet, and with no sheets that list starts the create screen.
        list(collections).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult editorRequest = shadowOf(collections).getNextStartedActivityForResult();
        assertEquals(DiagramEditorScreen.class.getName(), editorRequest.intent.getComponent().getClassName());

        DiagramEditorScreen editor = Robolectric.buildActivity(DiagramEditorScreen.class, editorRequest.intent).setup().get();
        ShadowActivity.IntentForResult sheetsRequest = shadowOf(editor).getNextStartedActivityForResult();
        DiagramSheetsTOC sheets = Robolectric.buildActivity(DiagramSheetsTOC.class, sheetsRequest.intent).setup().get();
        ShadowActivity.IntentForResult createRequest = shadowOf(sheets).getNextStartedActivityForResult();
        assertEquals(CreateDiagramScreen.class.getName(), createRequest.intent.getComponent().getClassName());

        CreateDiagramScreen create = Robolectric.buildActivity(CreateDiagramScreen.class, createRequest.intent).setup().get();
        // The male segment shows five tiles, and tile 2 fills the title field with the male_top
        // string.
        create.findViewById(R.id.createDiagramSheetMaleSegmentController).performClick();
        GridView tiles = create.findViewById(R.id.createDiagramScreenGridView);
        assertEquals(5, tiles.getAdapter().getCount());
        tiles.getAdapter().getView(2, null, tiles).performClick();
        assertEquals(context.getString(R.string.male_top), create.<EditText>findViewById(R.id.createDiagramScreenDiagramTitleEditText).getText().toString());
        // Creating saves the diagram and starts the editor; one sheet then exists, carrying that
        // title.
        shadowOf(create).clickMenuItem(R.id.action_create_diagram);
        assertEquals(DiagramEditorScreen.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        assertEquals(1, ProjectController.INSTANCE.getDiagramSheets(context).size());
        assertEquals(context.getString(R.string.male_top), ProjectController.INSTANCE.getDiagram(context).getTitle());
        // Handing RESULT_OK back to the waiting editor makes it load the new sheet, whose head
        // sheet is the male top drawable.
        shadowOf(editor).receiveResult(sheetsRequest.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.draw_section_men_top, headSheet(editor));
    }

    @Test
    public void aRowShowsItsFirstSheetAndARecycledRowOfAnEmptyCollectionNone() {
        ProjectController.INSTANCE.createNewCollection(context, "Foils");
        ProjectController.INSTANCE.selectCollection(context, 0);
        // Collection 0 gets one diagram and the second collection gets none.
        ProjectController.INSTANCE.createNewDiagram(context, "Female Front", 0);
        ProjectController.INSTANCE.createNewCollection(context, "Empty");
        CollectionsTOC collections = Robolectric.buildActivity(CollectionsTOC.class).setup().get();
        RecyclerView.ViewHolder row = list(collections).findViewHolderForAdapterPosition(0);
        ImageView image = row.itemView.findViewById(R.id.collectionsTOCRecyclerTopDiagramImageView);
        assertTrue(image.getDrawable() != null);
        // Rebinding row 0's holder at position 1 reuses its image view for the empty collection,
        // which must clear the image left by the first binding.
        list(collections).getAdapter().onBindViewHolder(row, 1);
        assertEquals(null, image.getDrawable());
    }

    @Test
    public void aCorruptSavedProjectStartsANewOne() {
        // A JSON text cut off inside the collections array is written synchronously with commit,
        // so the next fetch reads it; the fetch then yields a project with no collections rather
        // than failing.
        preferences().edit().putString(context.getString(R.string.projectJSONDictionary), "{\"collections\": [").commit();
        assertEquals(0, ProjectController.INSTANCE.fetchProjectJSONDictionary(context).getCollections().size());
    }

    @Test
    public void returningFromTheEditorOffersABackup() {
        ProjectController.INSTANCE.createNewCollection(context, "Foils");
        CollectionsTOC collections = Robolectric.buildActivity(CollectionsTOC.class).setup().get();
        list(collections).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(collections).getNextStartedActivityForResult();
        // The editor answers with RESULT_CANCELED, and the list then shows the restore and backup
        // dialog.
        shadowOf(collections).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);

        ShadowDialog.getLatestDialog().<Button>findViewById(R.id.restoreAndBackupProjectDialogActionButton).performClick();
        // The test polls until a dialog shows the backed-up message.
        waitUntil(() -> collections.getString(R.string.project_backed_up).equals(dialogText(android.R.id.message)));
    }
}
