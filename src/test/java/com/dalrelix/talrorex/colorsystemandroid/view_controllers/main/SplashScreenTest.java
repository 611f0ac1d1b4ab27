package com.dalrelix.talrorex.colorsystemandroid.view_controllers.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import edu.talrorex.colorsystem.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private String nextScreenAfterGetStarted() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.<Button>findViewById(R.id.splashScreenGetStartedButton).performClick();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void getStartedOpensLoginWithoutStoredLoginAndMainMenuWithIt() {
        assertEquals(LoginScreen.class.getName(), nextScreenAfterGetStarted());

        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            .edit().putBoolean(context.getString(R.string.is_logged_in), true).commit();
        assertEquals(MainMenu.class.getName(), nextScreenAfterGetStarted());
    }
}
