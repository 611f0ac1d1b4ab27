package com.dalrelix.talrorex.colorsystemandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import edu.talrorex.colorsystem.R;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for tests that wait on the stand-in server (stubs/server) through the app's own calls. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 seconds of wall time. The condition is still checked once after it
        // passes.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling first runs the callbacks that background work has posted to the main thread,
            // so the condition can see their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives background threads time to progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** Stores what a successful login stores (the licence check itself always refuses here). */
    public static String storeLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // A UUID string starts with 8 hex digits and a hyphen, so this is those 9 characters, for
        // example "1f3a9c2e-".
        String code = UUID.randomUUID().toString().substring(0, 9);
        preferences().edit().putBoolean(context.getString(R.string.is_logged_in), true)
            .putString(context.getString(R.string.licence_code), code).commit();
        return code;
    }

    /** Sends the app's HTTPS calls to a closed port until the returned closer runs. */
    public static AutoCloseable unreachableServer() throws Exception {
        int port;
        // The socket only reserves a free port and is closed at once, so nothing listens there and
        // connections through it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // HttpsURLConnection reads these proxy properties, so every HTTPS call in this JVM fails
        // to connect until the closer clears them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        return () -> {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        };
    }

    /** Has the stand-in answer the app's API calls with a network's sign-in page (not JSON) until the closer runs. */
    public static AutoCloseable signInPage() {
        // This is a JVM-wide property. Keep the closer in try-with-resources so later tests are
        // unaffected.
        System.setProperty("stub.sign.in.page", "true");
        return () -> System.clearProperty("stub.sign.in.page");
    }

    /** The text of a showing dialog's TextView with that id, or null. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts the same as no dialog.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** What ItemTouchHelper does at the end of a swipe to the left. */
    public static void swipe(RecyclerView list, int position) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // This reads the helper's private callback field. The row at that position must be
                // laid out, or the holder passed on is null.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i))).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
        }
    }

    /** Scrolls a list until that row is laid out. */
    public static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Runs the queued layout pass so the row's view holder exists afterwards.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /** The text of the TextView with that id in every row of a list, in order. */
    public static List<String> rows(RecyclerView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView only binds rows on screen, so each row is scrolled into view before it
            // is read.
            scrollTo(list, i);
            rows.add(list.findViewHolderForAdapterPosition(i).itemView.<TextView>findViewById(textId).getText().toString());
        }
        return rows;
    }
}
