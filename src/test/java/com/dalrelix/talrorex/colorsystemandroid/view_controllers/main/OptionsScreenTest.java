/*
 * Tests the options screen under Robolectric with a stored login. Tapping the colour row opens a
 * picker whose choice is saved to preferences and shown as the row's swatch. The backup and
 * restore rows each open a dialog whose action button makes the server call; tapRowAction wraps
 * that two-step tap. Restore must replace the local collections with the backed-up ones, and a
 * missing backup, a stored non-project, or a non-JSON page must each end in the connection-issue
 * dialog.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.preferences;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.signInPage;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrelix.talrorex.colorsystemandroid.api_calls.MakeAPICallAsyncTask;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController;
import edu.talrorex.colorsystem.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsScreenTest {

    /**
     * Stored before the activity is built, because field initializers run in order; the code is
     * also reused to send a sync directly below.
     */
    private final String licenceCode = storeLogin();
    private final OptionsScreen options = Robolectric.buildActivity(OptionsScreen.class).setup().get();

    /** Rows: 0 project header, 1 create backup, 2 restore, 3 separator, 4 display header, 5 input colour. */
    private RecyclerView.ViewHolder row(int position) {
        return options.<RecyclerView>findViewById(R.id.settingsScreenRecyclerView).findViewHolderForAdapterPosition(position);
    }

    /**
     * Tapping a row only opens its dialog; the dialog's action button is what starts the request.
     */
    private void tapRowAction(int position) {
        row(position).itemView.performClick();
        ShadowDialog.getLatestDialog().<Button>findViewById(R.id.restoreAndBackupProjectDialogActionButton).performClick();
    }

    @Test
    public void thePickedBookInputColourIsStoredAndShown() {
        row(5).itemView.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.colorPickerGridView);
        // In the grid, item 0 is blue and item 1 is red. Building item 0 before clicking item 1
        // checks that the click does not recolour other items.
        ImageView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.colorPickerGridViewColorImageView);
        grid.getAdapter().getView(1, null, grid).performClick();
        // each item keeps its own colour
        assertEquals(ResourcesCompat.getColor(options.getResources(), R.color.colorPickerBlue, null),
            ((GradientDrawable) first.getBackground()).getColor().getDefaultColor());
        picker.dismiss();

        int red = ResourcesCompat.getColor(options.getResources(), R.color.colorPickerRed, null);
        // Zero is only the fallback when nothing is stored, so a match proves the red pick was
        // written.
        assertEquals(red, preferences().getInt(options.getString(R.string.book_input_color_shared_preference), 0));
        // The row is polled because the list is rebound after the picker closes, and the holder
        // can be briefly absent.
        waitUntil(() -> row(5) != null);
        GradientDrawable swatch = (GradientDrawable) row(5).itemView.<ImageView>findViewById(R.id.settingsItemViewCurrentColorImageView).getBackground();
        assertEquals(red, swatch.getColor().getDefaultColor());
    }

    @Test
    public void aBackupIsRestoredOverTheLocalProject() {
        // The local project is loaded first so that the new collection is added to it.
        ProjectController.INSTANCE.fetchProjectJSONDictionary(options);
        // The title carries &, + and %, characters with special meaning in a form-encoded request,
        // so it has to survive the round trip unchanged.
        ProjectController.INSTANCE.createNewCollection(options, "Cut & Colour + 10%");
        tapRowAction(1);
        waitUntil(() -> options.getString(R.string.project_backed_up).equals(dialogText(android.R.id.message)));

        ProjectController.INSTANCE.createNewCollection(options, "Not backed up");
        tapRowAction(2);
        waitUntil(() -> options.getString(R.string.project_restored).equals(dialogText(android.R.id.message)));
        // A second, unbacked collection was added, so exactly one remaining collection with the
        // first title shows that restore replaced the local project.
        assertEquals(1, ProjectController.INSTANCE.getCollections(options).size());
        assertEquals("Cut & Colour + 10%", ProjectController.INSTANCE.getCollections(options).get(0).getTitle());
    }

    /**
     * Dismissing afterwards means the next call's wait cannot match the previous dialog.
     */
    private void connectionIssueAfter(int row) {
        tapRowAction(row);
        waitUntil(() -> options.getString(R.string.connection_issue).equals(dialogText(android.R.id.message)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void restoringNothingOrNoProjectAndAPageThatIsNotJsonShowTheConnectionIssue() throws Exception {
        // No backup exists yet, so this restore has nothing to fetch.
        connectionIssueAfter(2);

        // A one-element array lets the lambda set a flag that the enclosing method can then read.
        boolean[] kept = {false};
        new MakeAPICallAsyncTask(reply -> { kept[0] = true; return kotlin.Unit.INSTANCE; })
            .execute("appKey=COLOR_SYSTEM_IPAD&action=sync&code=" + licenceCode + "&data=not+a+project");
        waitUntil(() -> kept[0]);
        connectionIssueAfter(2);

        // With the non-JSON page in place, both backup and restore must show the connection issue.
        try (AutoCloseable ignored = signInPage()) {
            connectionIssueAfter(1);
            connectionIssueAfter(2);
        }
    }
}
