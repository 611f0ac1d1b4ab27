/*
 * Exercises the main menu activity under Robolectric with a stored login: its four rows and
 * toolbar item open their screens, and a rebound row flips its alignment rules. It also checks
 * that destroying the menu leaves the process lifecycle observer count unchanged. The start/stop
 * button drives a seat-time session, read back through a separate SeatTime object: beginning,
 * logging, ending, ending on going to the background, and failing to begin.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.signInPage;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.unreachableServer;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import com.dalrelix.talrorex.colorsystemandroid.seattime.SeatTime;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_book.ColorBookTOC;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map.ColorMapScreen;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.diagrams.CollectionsTOC;
import com.dalrelix.talrorex.colorsystemandroid.view_controllers.video.VideoTOC;
import edu.talrorex.colorsystem.R;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Field initializers run in declaration order, so the login is stored before the menu activity
     * below is built.
     */
    private final String licenceCode = storeLogin();
    private final ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
    private final MainMenu menu = controller.get();
    /**
     * The test reads session state through this SeatTime built on the menu, not through the menu's
     * own views.
     */
    private final SeatTime seatTime = new SeatTime(menu);

    private Button startStopButton() {
        return menu.findViewById(R.id.start_stop_button);
    }

    @Test
    public void theFourRowsOpenTheirScreensInOrderAndTheToolbarOpensOptions() {
        // Index i in this array is the screen expected from adapter position i, so the order must
        // match the list.
        Class<?>[] screens = {ColorBookTOC.class, VideoTOC.class, CollectionsTOC.class, ColorMapScreen.class};
        RecyclerView rows = menu.findViewById(R.id.mainMenuRecyclerView);
        for (int i = 0; i < screens.length; i++) {
            rows.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            // getNextStartedActivity consumes the recorded intent, and pausing and resuming brings
            // the menu back to the foreground before the next row is tapped.
            controller.pause().resume();
        }
        shadowOf(menu).clickMenuItem(R.id.action_options);
        assertEquals(OptionsScreen.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // a row recycled for an item aligned the other way keeps only that side's rules
        RecyclerView.ViewHolder left = rows.findViewHolderForAdapterPosition(0);
        rows.getAdapter().onBindViewHolder(left, 1);
        RelativeLayout.LayoutParams image = (RelativeLayout.LayoutParams) left.itemView.findViewById(R.id.mainMenuRecyclerViewItemImageView).getLayoutParams();
        // getRule returns 0 for a rule that is not set and RelativeLayout.TRUE (-1) for one that
        // is, so the left rule from item 0 must be cleared.
        assertEquals(0, image.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(RelativeLayout.TRUE, image.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    @Test
    public void aDestroyedMenuLeavesNoProcessObserver() {
        // The observer count is taken before and after a full create-to-destroy cycle; equal
        // counts mean whatever the menu adds on creation is removed on destroy.
        int observers = ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
        Robolectric.buildActivity(MainMenu.class).setup().pause().stop().destroy();
        assertEquals(observers, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
    }

    @Test
    public void theButtonBeginsASessionThatLogsActionsAndEndsIt() {
        startStopButton().performClick();
        // The label changes only once the begin call has completed, so its text serves as the
        // signal that the session is active.
        waitUntil(() -> startStopButton().getText().toString().equals("End Session"));
        assertTrue(seatTime.sessionIsActive());

        AtomicReference<Boolean> logged = new AtomicReference<>();
        // The callback is a Kotlin function type, so the lambda must return Unit. It receives
        // whether the session was active, and null in the reference means it has not been called
        // yet.
        seatTime.logAction("MainMenuTest", "tapped", active -> { logged.set(active); return kotlin.Unit.INSTANCE; });
        waitUntil(() -> logged.get() != null);
        assertTrue(logged.get());

        startStopButton().performClick();
        // A second tap ends the session, and the label returns to its begin text.
        waitUntil(() -> startStopButton().getText().toString().equals("Begin Seat-Time Session"));
    }

    @Test
    public void goingToTheBackgroundEndsTheSessionAndTheNextResumePrompts() {
        // The host's part: Android creates the manifest's providers when the process starts,
        // Robolectric only on first use; this one starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "edu.talrorex.colorsystem.lifecycle-process");
        // A separate controller is used because the field's menu was built before the provider
        // above was set up.
        ActivityController<MainMenu> started = Robolectric.buildActivity(MainMenu.class).setup();
        started.get().<Button>findViewById(R.id.start_stop_button).performClick();
        waitUntil(seatTime::sessionIsActive);

        started.pause().stop();
        // ProcessLifecycleOwner reports the process stop only after a short delay, so the main
        // looper clock is advanced one second for that delayed dispatch to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> !seatTime.sessionIsActive());
        // This flag separates an end caused by going to the background from one caused by the
        // button.
        assertTrue(seatTime.sessionEndedOnClose());

        // Returning to the foreground after that end shows a prompt titled "Start new session?".
        started.restart().resume();
        waitUntil(() -> "Start new session?".equals(dialogText(androidx.appcompat.R.id.alertTitle)));
    }

    @Test
    public void aFailedBeginOffersToTryAgain() throws Exception {
        // Each failure setup is scoped to one tap. In both cases the failure dialog appears and
        // the button keeps its begin label.
        try (AutoCloseable ignored = unreachableServer()) {
            startStopButton().performClick();
            waitUntil(() -> "Failed to Start Session".equals(dialogText(androidx.appcompat.R.id.alertTitle)));
        }
        assertEquals("Begin Seat-Time Session", startStopButton().getText().toString());
        // Dismissed so the second attempt begins without the first failure dialog still on screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        try (AutoCloseable ignored = signInPage()) {
            startStopButton().performClick();
            waitUntil(() -> "Failed to Start Session".equals(dialogText(androidx.appcompat.R.id.alertTitle)));
        }
        assertEquals("Begin Seat-Time Session", startStopButton().getText().toString());
    }
}
