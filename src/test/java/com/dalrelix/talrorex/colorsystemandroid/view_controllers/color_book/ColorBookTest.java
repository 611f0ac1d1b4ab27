/*
 * Drives the colour book end to end under Robolectric: the table of contents, PDFScreen with its
 * permission and download flow, page turning, the input overlays on each page, and the
 * ActivityListDialog actions that check, show, clear, complete and share answers. Each test
 * instance first stores a login, marks external storage as mounted and loads the project JSON.
 * Most tests then download the book through PDFController and poll until it is complete. Helpers
 * find an overlay by its input id, read its text box or its mark, and hand a dialog's result back
 * to the screen.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.preferences;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.rows;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.scrollTo;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.unreachableServer;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.PDFController;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams.DiagramEditorScreen;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.video.VideoPlayer;
import edu.talrorex.colorsystem.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorBookTest {

    private final String licenceCode = storeLogin();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Storage is marked as mounted before the project JSON is fetched, so the fetch sees
        // mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProjectController.INSTANCE.fetchProjectJSONDictionary(context);
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Downloads the book from the stand-in through the app's own controller. */
    private void downloadBook() {
        grantStorage();
        // The callback does nothing. Completion is found by polling isDownloadComplete while the
        // main looper runs, for up to 20 seconds.
        PDFController.INSTANCE.downloadCuttingSystemPDF(true, context, result -> kotlin.Unit.INSTANCE);
        waitUntil(() -> PDFController.INSTANCE.isDownloadComplete(context));
    }

    private ActivityController<PDFScreen> book(int page) {
        // setup runs create, start, postCreate, resume and visible. The page number travels in the
        // _pageNumber extra.
        return Robolectric.buildActivity(PDFScreen.class, new Intent(context, PDFScreen.class).putExtra("_pageNumber", page)).setup();
    }

    private PDFScreen open(int page) {
        PDFScreen screen = book(page).get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Searches only the direct children of the overlay container. The test fails if no
     * ActivityViewGroup there has that input id.
     */
    private static ActivityViewGroup input(PDFScreen screen, String id) {
        ViewGroup layer = screen.findViewById(R.id.pdfRendererFragmentInputViewContainer);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof ActivityViewGroup && ((ActivityViewGroup) layer.getChildAt(i)).getInputID().equals(id)) {
                return (ActivityViewGroup) layer.getChildAt(i);
            }
        }
        throw new AssertionError("no input " + id);
    }

    private static EditText field(PDFScreen screen, String id) {
        // The text box is the overlay's first child. A mark or shown answer, when present, is the
        // second.
        return (EditText) input(screen, id).getChildAt(0);
    }

    private static String subtitle(PDFScreen screen) {
        // String.valueOf turns a null subtitle into "null", so assertions can always compare
        // strings.
        return String.valueOf(screen.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theContentsListChaptersAndSectionsWithTheirProgressAndOpenTheBookAtARow() {
        ActivityController<ColorBookTOC> controller = Robolectric.buildActivity(ColorBookTOC.class).setup();
        ColorBookTOC toc = controller.get();
        RecyclerView list = toc.findViewById(R.id.colorBookTOCRecyclerView);
        // The contents hold six rows. Row 0 is the chapter "Color Theory" at 0 percent, and row 2
        // is a section.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Color Theory", list.findViewHolderForAdapterPosition(0).itemView.<TextView>findViewById(R.id.colorBookTOCRecyclerViewChapterTextView).getText().toString());
        assertEquals("Levels and Tones", list.findViewHolderForAdapterPosition(2).itemView.<TextView>findViewById(R.id.colorBookTOCRecyclerViewSectionTextView).getText().toString());
        assertEquals("0%", list.findViewHolderForAdapterPosition(0).itemView.<TextView>findViewById(R.id.colorBookTOCRecyclerViewChapterPercentCompleteTextView).getText().toString());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent book = shadowOf(toc).getNextStartedActivity();
        assertEquals(PDFScreen.class.getName(), book.getComponent().getClassName());
        // Tapping the section at row 2 opens the book at page 4.
        assertEquals(4, book.getIntExtra("_pageNumber", 0));
        // Pausing and resuming must not add a second item decoration to the list.
        controller.pause().resume();
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void withoutTheBookThePermissionFlowDownloadsItAndAFailedDownloadOffersToRetry() throws Exception {
        PDFScreen screen = open(3);
        // Without the permission, opening page 3 asks for WRITE_EXTERNAL_STORAGE. The grant is
        // then delivered by calling onRequestPermissionsResult directly with request code 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        // While HTTPS is routed to a closed port the download fails. The retry button becoming
        // visible is the sign of that failure.
        try (AutoCloseable ignored = unreachableServer()) {
            screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
            waitUntil(() -> screen.findViewById(R.id.pdfProgressDownloadFragmentDownloadButton) != null
                && screen.findViewById(R.id.pdfProgressDownloadFragmentDownloadButton).getVisibility() == View.VISIBLE);
        }
        // the button is shown only while the progress view is there
        androidx.fragment.app.Fragment progress = screen.getSupportFragmentManager().findFragmentByTag("pdf_downloader");
        // Detaching destroys the fragment's view, so the first showDownloadButton call runs with
        // no view. Reattaching rebuilds the view before the second call.
        screen.getSupportFragmentManager().beginTransaction().detach(progress).commitNow();
        ((PDFDownloadProgressFragment) progress).showDownloadButton();
        shadowOf(Looper.getMainLooper()).idle();
        screen.getSupportFragmentManager().beginTransaction().attach(progress).commitNow();
        ((PDFDownloadProgressFragment) progress).showDownloadButton();
        shadowOf(Looper.getMainLooper()).idle();
        // With the proxy properties cleared, the retry succeeds and the page image replaces the
        // progress view.
        screen.findViewById(R.id.pdfProgressDownloadFragmentDownloadButton).performClick();
        waitUntil(() -> screen.findViewById(R.id.pdfFragmentImageView) != null);
        assertTrue(PDFController.INSTANCE.isDownloadComplete(context));
        // Book page 3 appears as "1" in the subtitle, two less than the page number, just as page
        // 5 shows "3" in pagesTurnAndTheLastViewedPageIsKept.
        assertEquals("1", subtitle(screen));
    }

    @Test
    public void aDownloadEndingAfterTheScreenIsGoneLeavesIt() {
        ActivityController<PDFScreen> controller = book(3);
        grantStorage();
        // The grant starts the download, and the activity is destroyed before it ends. The test
        // passes if the completion work then runs on the main looper without throwing.
        controller.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.pause().stop().destroy();
        waitUntil(() -> PDFController.INSTANCE.isDownloadComplete(context));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void returningToTheBookReopensItAndClosesTheFileOpenedBefore() throws Exception {
        downloadBook();
        ActivityController<PDFScreen> controller = book(3);
        Object renderer = controller.get().getSupportFragmentManager().findFragmentById(R.id.pdfScreenPDFContainer);
        // The renderer's private _fileDescriptor is read by reflection, so the descriptor from
        // before the restart can be compared with the one after.
        java.lang.reflect.Field descriptor = PDFRendererFragment.class.getDeclaredField("_fileDescriptor");
        descriptor.setAccessible(true);
        android.os.ParcelFileDescriptor first = (android.os.ParcelFileDescriptor) descriptor.get(renderer);
        controller.pause().stop().restart().start().resume();
        // After stop and restart, the first descriptor must be closed and a new, valid one must be
        // open.
        assertFalse(first.getFileDescriptor().valid());
        assertTrue(((android.os.ParcelFileDescriptor) descriptor.get(renderer)).getFileDescriptor().valid());
    }

    @Test
    public void theSegmentOfAnActivityAfterItsPagesGlossaryWordsShowsItsActions() {
        downloadBook();
        PDFScreen screen = open(3);
        screen.findViewById(R.id.pdfScreenOpenActivitiesButton).performClick();
        // The dialog is built from the intent that PDFScreen started for a result, as Robolectric
        // does not launch it on its own.
        ActivityListDialog dialog = Robolectric.buildActivity(ActivityListDialog.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup segments = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.activityListWindowTableLayout)).getChildAt(0);
        // Page 3 has a single segment. Tapping it must fill the list with rows that include the
        // check_answers title.
        assertEquals(1, segments.getChildCount());
        segments.getChildAt(0).performClick();
        assertTrue(rows(dialog.findViewById(R.id.activityListWindowRecyclerView), R.id.activityDialogRecyclerViewItemItemTitleTextView)
            .contains(context.getString(R.string.check_answers)));
    }

    @Test
    public void pagesTurnAndTheLastViewedPageIsKept() {
        downloadBook();
        PDFScreen screen = open(1);
        // At page 1 previous is disabled. Each next stores the new page as the last viewed one,
        // and at page 6 next is disabled.
        assertFalse(screen.findViewById(R.id.pdfScreenPreviousButton).isEnabled());
        for (int page = 2; page <= 6; page++) {
            screen.findViewById(R.id.pdfScreenNextButton).performClick();
            assertEquals(page, preferences().getInt(context.getString(R.string.last_viewed_color_book_page), 0));
        }
        assertFalse(screen.findViewById(R.id.pdfScreenNextButton).isEnabled());
        screen.findViewById(R.id.pdfScreenPreviousButton).performClick();
        // Going back from 6 stores 5, and the subtitle reads 3.
        assertEquals(5, preferences().getInt(context.getString(R.string.last_viewed_color_book_page), 0));
        assertEquals("3", subtitle(screen));
    }

    @Test
    @Config(qualifiers = "land")
    public void theEditorsBookItemReturnsToTheLastViewedPage() {
        // Page 3 is stored as last viewed, and segueToCuttingBookAutomatically makes the contents
        // screen start PDFScreen at once at that page.
        preferences().edit().putInt(context.getString(R.string.last_viewed_color_book_page), 3).commit();
        Intent intent = new Intent(context, ColorBookTOC.class).putExtra("segueToCuttingBookAutomatically", true);
        ColorBookTOC toc = Robolectric.buildActivity(ColorBookTOC.class, intent).setup().get();
        assertEquals(3, shadowOf(toc).getNextStartedActivity().getIntExtra("_pageNumber", 0));
    }

    /** Opens the page's activity list, taps the row with that title and hands its result back. */
    private ActivityListDialog tapActivityRow(PDFScreen screen, String title) {
        screen.findViewById(R.id.pdfScreenOpenActivitiesButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<ActivityListDialog> controller = Robolectric.buildActivity(ActivityListDialog.class, request.intent).setup();
        ActivityListDialog dialog = controller.get();
        RecyclerView list = dialog.findViewById(R.id.activityListWindowRecyclerView);
        // rows scrolls through every row to read its title. The tap then needs the matching row
        // laid out, so the list is scrolled to it again.
        int row = rows(list, R.id.activityDialogRecyclerViewItemItemTitleTextView).indexOf(title);
        scrollTo(list, row);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Only a row that finishes the dialog has a result. That result is handed to PDFScreen the
        // way the system would deliver it.
        if (dialog.isFinishing()) {
            shadowOf(screen).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        }
        return dialog;
    }

    private static boolean marked(PDFScreen screen, String id, int drawable) {
        // Child 1 of an overlay is its mark. The resource id the drawable was created from tells
        // the check mark from the cross.
        View mark = input(screen, id).getChildAt(1);
        return mark instanceof ImageView && shadowOf(((ImageView) mark).getDrawable()).getCreatedFromResId() == drawable;
    }

    private int percentComplete() {
        // Completion percentage of the activity at index 1 among those found for the current page.
        return ProjectController.INSTANCE.getCompletionPercentageOfActivity(context,
            com.dalrelix.talrorex.colorsystemandroid.model_controllers.ActivitiesController.INSTANCE.findActivitiesForCurrentPage(context).get(1));
    }

    @Test
    public void answersAreKeptCheckedShownMarkedCompleteAndCleared() {
        downloadBook();
        PDFScreen screen = open(3);
        // Page 3 carries four input overlays.
        assertEquals(4, ((ViewGroup) screen.findViewById(R.id.pdfRendererFragmentInputViewContainer)).getChildCount());
        field(screen, "primary-1").setText("Red");
        field(screen, "primary-2").setText("blue");
        // Turning to the next page and back must keep the typed answers.
        screen.findViewById(R.id.pdfScreenNextButton).performClick();
        screen.findViewById(R.id.pdfScreenPreviousButton).performClick();
        assertEquals("Red", field(screen, "primary-1").getText().toString());

        tapActivityRow(screen, context.getString(R.string.check_answers));
        // Checking answers marks "Red" with the check mark and "blue" with the cross, shows the
        // clear-corrections button and sets the completion to 33.
        assertTrue(marked(screen, "primary-1", R.drawable.activity_complete_checkmark));
        assertTrue(marked(screen, "primary-2", R.drawable.incorrect_x));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pdfScreenClearCorrectionsButton).getVisibility());
        assertEquals(33, percentComplete());

        screen.findViewById(R.id.pdfScreenClearCorrectionsButton).performClick();
        // Clearing corrections removes the marks and leaves only the text box in the overlay.
        assertEquals(1, input(screen, "primary-1").getChildCount());

        tapActivityRow(screen, context.getString(R.string.show_answers));
        // Show answers adds the answer text as the second child of the primary-why overlay.
        assertEquals("All other colors are mixed from the three primaries: red, yellow and blue.",
            ((TextView) input(screen, "primary-why").getChildAt(1)).getText().toString());

        ActivityListDialog list = tapActivityRow(screen, context.getString(R.string.mark_activity_as_complete));
        // Once the activity is marked complete, the list offers the activity_completed row and the
        // project activity primary-colors is flagged as completed.
        assertTrue(rows(list.findViewById(R.id.activityListWindowRecyclerView), R.id.activityDialogRecyclerViewItemItemTitleTextView)
            .contains(context.getString(R.string.activity_completed)));
        assertTrue(ProjectController.INSTANCE.getProjectActivityFor(context, "primary-colors").getCompleted());

        tapActivityRow(screen, context.getString(R.string.mark_long_answers_complete));
        // Marking long answers complete hides the clear-corrections button entirely (GONE) and
        // raises the completion from 33 to 66.
        assertEquals(View.GONE, screen.findViewById(R.id.pdfScreenClearCorrectionsButton).getVisibility());
        assertEquals(66, percentComplete());
    }

    @Test
    public void beginFocusesTheFirstEmptyBoxAndShareSendsTheAnswers() {
        downloadBook();
        PDFScreen screen = open(3);
        field(screen, "primary-1").setText("red");
        tapActivityRow(screen, context.getString(R.string.begin_activity));
        // With the first box filled, Begin focuses the second box, which is the first empty one.
        assertTrue(field(screen, "primary-2").hasFocus());

        tapActivityRow(screen, context.getString(R.string.share_activity));
        // Share starts a chooser that wraps an ACTION_SEND. Its subject names the activity, the
        // page and the book, its text pairs each label with the typed answer, and it carries a
        // stream attachment.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("The Color Wheel - Page 1 - The Color Book", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Largest molecule = red"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void glossaryVideoAndDiagramBoxesOpenTheirViews() {
        downloadBook();
        PDFScreen screen = open(3);
        // On page 3 the glossary overlay opens a GlossaryDialog showing the term and its
        // definition.
        input(screen, "level-term").performClick();
        Dialog glossary = ShadowDialog.getLatestDialog();
        assertTrue(glossary instanceof GlossaryDialog);
        assertEquals("Level:", dialogText(R.id.dialogGlossaryDefinitionTitleTextView));
        assertTrue(dialogText(R.id.dialogGlossaryDefinitionTextView).startsWith("How light or dark"));

        screen.findViewById(R.id.pdfScreenNextButton).performClick();
        // On the next page the video overlay starts VideoPlayer, passing its file tag in
        // videoFileTag.
        input(screen, "levels-video").performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals("Levels_Explained", video.getStringExtra("videoFileTag"));

        screen.findViewById(R.id.pdfScreenNextButton).performClick();
        // One page further, the diagram overlay starts DiagramEditorScreen and appends a
        // collection titled Consultation.
        input(screen, "consultation-diagram").performClick();
        assertEquals(DiagramEditorScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        java.util.ArrayList<com.dalrelix.talrorex.colorsystemandroid.models.DiagramCollection> collections = ProjectController.INSTANCE.getCollections(context);
        assertEquals("Consultation", collections.get(collections.size() - 1).getTitle());
        // assertSame requires ProjectController's current diagram sheets to be that same list
        // instance, not a copy.
        org.junit.Assert.assertSame(collections.get(collections.size() - 1).getSheetList(), ProjectController.INSTANCE.getDiagramSheets(context));
    }

    @Test
    public void theBookCountsAsDownloadedOnlyAtItsFullLength() throws Exception {
        downloadBook();
        File book = PDFController.INSTANCE.getPDFFile(context);
        long size = book.length();
        // Opening the stream in append mode adds one byte to the downloaded file.
        try (FileOutputStream out = new FileOutputStream(book, true)) {
            out.write(1);
        }
        // With the file one byte longer than before, isDownloadComplete reports false.
        // getDownloadPercentage for the old byte count still reports 100, so the percentage alone
        // does not mean the download is complete.
        assertFalse(PDFController.INSTANCE.isDownloadComplete(context));
        assertEquals(100, PDFController.INSTANCE.getDownloadPercentage(size, context));
    }
}
