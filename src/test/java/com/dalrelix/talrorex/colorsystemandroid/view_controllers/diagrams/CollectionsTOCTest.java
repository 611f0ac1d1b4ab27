package com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrelix.talrorex.colorsystemandroid.model_controllers.ProjectController;
import edu.talrorex.colorsystem.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTOCTest {

    @Test
    public void returningFromTheEditorOffersABackup() {
        storeLogin();
        ProjectController.INSTANCE.fetchProjectJSONDictionary(RuntimeEnvironment.getApplication());
        ProjectController.INSTANCE.createNewCollection(RuntimeEnvironment.getApplication(), "Foils");
        CollectionsTOC collections = Robolectric.buildActivity(CollectionsTOC.class).setup().get();

        collections.<RecyclerView>findViewById(R.id.collectionsTOCRecyclerView).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(collections).getNextStartedActivityForResult();
        assertEquals(DiagramEditorScreen.class.getName(), editor.intent.getComponent().getClassName());
        shadowOf(collections).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);

        ShadowDialog.getLatestDialog().<Button>findViewById(R.id.restoreAndBackupProjectDialogActionButton).performClick();
        waitUntil(() -> collections.getString(R.string.project_backed_up).equals(dialogText(android.R.id.message)));
    }
}
