/*
 * Drives the login screen through its email and licence-code fields and submit button under
 * Robolectric, checking the dialog shown and that no next screen starts. The cases are a blank
 * field, a code the server refuses, and a failed connection.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.preferences;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.signInPage;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.unreachableServer;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import edu.talrorex.colorsystem.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * Built through setup(), so the activity is created, started and resumed. JUnit makes a new
     * test instance for each method, so each test gets a fresh screen.
     */
    private final LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

    /**
     * Fills both fields and then taps submit, so every case goes through the same click path as a
     * user.
     */
    private void submit(String email, String code) {
        login.<EditText>findViewById(R.id.loginScreenEmailTextView).setText(email);
        login.<EditText>findViewById(R.id.loginScreenPasswordTextView).setText(code);
        login.<Button>findViewById(R.id.loginScreenSubmitButton).performClick();
    }

    @Test
    public void anEmptyFieldShowsInvalidParametersAndSendsNothing() {
        // A blank code with a filled email is enough to be refused locally, so the
        // invalid-parameters dialog appears at once and no activity is started.
        submit("student@school.example", "");
        assertEquals(login.getString(R.string.invalid_parameters), dialogText(android.R.id.message));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theLicenceCheckRefusesAndItsMessageIsShown() {
        submit("student@school.example", "ABCDEFGH");
        // The eight typed characters are shown reformatted: "ABCDEFGH" becomes "ABCD-EFGH", a
        // hyphen after the fourth.
        assertEquals("ABCD-EFGH", login.<EditText>findViewById(R.id.loginScreenPasswordTextView).getText().toString());
        // The refusal message arrives only after the check completes, so the test polls for it
        // rather than asserting at once.
        waitUntil(() -> "This licence code could not be verified.".equals(dialogText(android.R.id.message)));
        assertFalse(preferences().getBoolean(login.getString(R.string.is_logged_in), false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerOrAPageThatIsNotJsonShowsTheConnectionIssue() throws Exception {
        // Each resource is closed when its block ends, so the two failure setups never overlap.
        try (AutoCloseable ignored = unreachableServer()) {
            submit("student@school.example", "ABCD-EFGH");
            waitUntil(() -> login.getString(R.string.connection_issue).equals(dialogText(android.R.id.message)));
        }
        // The first connection dialog is dismissed so that the second case starts without it still
        // on screen.
        ShadowDialog.getLatestDialog().dismiss();
        try (AutoCloseable ignored = signInPage()) {
            submit("student@school.example", "ABCD-EFGH");
            waitUntil(() -> login.getString(R.string.connection_issue).equals(dialogText(android.R.id.message)));
        }
    }
}
