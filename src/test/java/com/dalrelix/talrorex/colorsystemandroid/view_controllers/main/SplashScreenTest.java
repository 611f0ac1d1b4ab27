/*
 * Robolectric tests for the splash activity. Each test builds a fresh SplashScreen and checks one
 * thing: where its two buttons lead, the preference defaults and trailer address it sets on start,
 * or whether the store version check raises an update dialog. Shared preferences and the dialog
 * and log shadows keep state between steps inside a test. Values that may arrive after start are
 * polled with waitUntil rather than asserted at once.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.preferences;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.core.content.res.ResourcesCompat;
import edu.talrorex.colorsystem.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SplashScreen start() {
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // onCreate work and click listeners are in place before a test clicks.
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    /**
     * Starts a new splash screen on every call, clicks the given button and returns the intent
     * that click launched; getNextStartedActivity gives null if nothing was started.
     */
    private Intent nextScreenAfter(int buttonId) {
        SplashScreen splash = start();
        splash.<Button>findViewById(buttonId).performClick();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void getStartedOpensLoginWithoutStoredLoginAndMainMenuWithIt() {
        assertEquals(LoginScreen.class.getName(), nextScreenAfter(R.id.splashScreenGetStartedButton).getComponent().getClassName());

        // commit writes synchronously, so the second splash screen reads is_logged_in as true and
        // Get Started switches from the login screen to the main menu.
        preferences().edit().putBoolean(context.getString(R.string.is_logged_in), true).commit();
        assertEquals(MainMenu.class.getName(), nextScreenAfter(R.id.splashScreenGetStartedButton).getComponent().getClassName());
    }

    @Test
    public void learnMoreSendsAViewIntentForItsAddress() {
        Intent intent = nextScreenAfter(R.id.splashScreenLearnMoreButton);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://school.example/", intent.getDataString());
    }

    @Test
    public void setsPreferenceDefaultsAndStreamsTheTrailer() {
        // Seeded as true so the wait below only passes once the splash screen has reset it; the
        // read's default of true means an absent key cannot pass either.
        preferences().edit().putBoolean(context.getString(R.string.has_seen_color_map_information), true).commit();
        SplashScreen splash = start();
        // -5 is only a sentinel that differs from the expected 1, so the wait ends once the screen
        // has written page 1 and not while the key is missing.
        waitUntil(() -> preferences().getInt(context.getString(R.string.last_viewed_color_book_page), -5) == 1);
        waitUntil(() -> !preferences().getBoolean(context.getString(R.string.has_seen_color_map_information), true));
        assertEquals(ResourcesCompat.getColor(context.getResources(), R.color.colorPickerBlue, null),
            preferences().getInt(context.getString(R.string.book_input_color_shared_preference), 0));
        // The trailer is streamed: the VideoView gets the remote video base from video_url plus
        // the file name, not a local file URI.
        assertEquals(context.getString(R.string.video_url) + "JPMS_Trailer-250_kb_auto_kf_15fps_512x288.mp4",
            shadowOf(splash.<VideoView>findViewById(R.id.splashScreenVideoView)).getVideoURIString());
    }

    @Test
    public void versionCheckAsksForAnUpdateOnlyWhenTheStoreNamesAnotherVersion() {
        System.setProperty("stub.store.version", "2.1");
        try {
            start();
            waitUntil(() -> context.getString(R.string.app_not_up_to_date).equals(shownTitle()));
        } finally {
            System.clearProperty("stub.store.version");
        }
        // Both shadows still hold the first start's dialog and logs, so they are cleared before
        // the start that must show no dialog.
        ShadowDialog.reset();
        ShadowLog.clear();
        start();
        // Waiting for the up-to-date log shows the check has finished, so the null dialog below is
        // not just an answer that has not come yet.
        waitUntil(() -> ShadowLog.getLogsForTag("devTag").stream().anyMatch(log -> log.msg.equals("app up to date!")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Returns null while no dialog has been shown, so waitUntil can keep polling; the dialog must
     * be a platform android.app.AlertDialog for the cast.
     */
    private static String shownTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle());
    }
}
