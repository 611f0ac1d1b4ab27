/*
 * Drives the colour map screen under Robolectric by sending synthetic touches to its map view
 * group and reading the background colours of the swatch views. The field initializers run top to
 * bottom: a login is stored, the activity is built and made visible, and then the map is looked
 * up, so each test starts on a laid-out screen. The helpers turn a row and column of the map into
 * a point, and a drag into one down, one move and one up event. The tests cover the one-time
 * information dialog, the two level pins, the three colour droppers and the toolbar link.
 */
package com.dalrelix.talrorex.colorsystemandroid.view_controllers.color_map;

import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.dialogText;
import static com.dalrelix.talrorex.colorsystemandroid.TestSupport.storeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import edu.talrorex.colorsystem.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorMapScreenTest {

    // The placeholder map's areas: three rows of levels by four columns of tones.
    private static final int DARK_BROWN = 0xFF3E2723, BLUE = 0xFF1E88E5, ORANGE = 0xFFE65100, YELLOW = 0xFFFFD54F, LILAC = 0xFFCE93D8;

    /**
     * storeLogin runs before the screen is built only because it sits above the screen field;
     * moving it below would build the screen with no stored login.
     */
    private final String licenceCode = storeLogin();
    private final ColorMapScreen screen = Robolectric.buildActivity(ColorMapScreen.class).setup().visible().get();
    private final ColorMapViewGroup map = screen.findViewById(R.id.colorMapColorMapViewGroup);

    private TextView text(int id) {
        return screen.findViewById(id);
    }

    private int swatch(int id) {
        // The background is cast to ColorDrawable, so a view with any other background fails with
        // a ClassCastException rather than a colour mismatch.
        return ((ColorDrawable) text(id).getBackground()).getColor();
    }

    /** A point in the middle of the map's area at that row and column. */
    private float[] area(int row, int column) {
        // Column c gives x = width·(2c+1)/8, the middle of one of four equal columns, and row r
        // gives y = height·(2r+1)/6, the middle of one of three rows; area(1, 3) is 7/8 of the
        // width and half the height. With no layout yet, every point is the origin.
        return new float[] {map.getWidth() * (column * 2 + 1) / 8f, map.getHeight() * (row * 2 + 1) / 6f};
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event uses the same down time and event time and no meta state, so the map sees
        // only the action and the position.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags from a control's grip point to the middle of an area. */
    private void drag(float fromX, float fromY, float[] to) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private float size() {
        // One eighth of the map's larger side; the pin drags start half of this above the vertical
        // middle.
        return Math.max(map.getWidth(), map.getHeight()) / 8f;
    }

    @Test
    public void theInformationShowsOncePerLaunch() {
        // The message is read from the dialog shown by the first launch; after reset clears the
        // record, a second build of the screen must show no dialog.
        assertEquals(screen.getString(R.string.color_map_text), dialogText(android.R.id.message));
        ShadowDialog.reset();
        Robolectric.buildActivity(ColorMapScreen.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void draggingThePinsSetsTheLevelSwatches() {
        // The first pin is gripped at a quarter of the width and the second at three quarters;
        // dropping them on area(0, 0) and area(1, 3) sets the natural and target swatches.
        drag(map.getWidth() * 0.25f, map.getHeight() * 0.5f - size() / 2, area(0, 0));
        assertEquals(DARK_BROWN, swatch(R.id.colorMapNaturalTextView));

        drag(map.getWidth() * 0.75f, map.getHeight() * 0.5f - size() / 2, area(1, 3));
        assertEquals(ORANGE, swatch(R.id.colorMapTargetTextView));
        // The dominant swatch keeps only the red channel of ORANGE: 0xE65100 becomes (0xE6, 0, 0).
        assertEquals(Color.rgb(0xE6, 0, 0), swatch(R.id.colorMapDominantTextView));
    }

    @Test
    public void droppersTurnOnAndOffAndTheirColoursMakeTheResult() {
        // The result stays hidden until a dropper is switched on and has a colour.
        assertEquals(View.INVISIBLE, text(R.id.colorMapResultTextView).getVisibility());

        screen.findViewById(R.id.colorMapFirstColorActivatingConstraintLayout).performClick();
        // Switching a dropper on turns its marker from + to -.
        assertEquals("-", text(R.id.colorMapFirstColorActivatedTextView).getText().toString());
        drag(map.getWidth() * 0.3f, map.getHeight() * 0.3f, area(1, 2));
        assertEquals(BLUE, swatch(R.id.colorMapFirstColorNumberBackground));
        assertEquals(View.VISIBLE, text(R.id.colorMapResultTextView).getVisibility());
        assertEquals(BLUE, swatch(R.id.colorMapResultTextView));

        screen.findViewById(R.id.colorMapSecondColorActivatingConstraintLayout).performClick();
        drag(map.getWidth() * 0.5f, map.getHeight() * 0.5f, area(2, 3));
        // With two colours the result is the integer mean of each channel: red (0x1E + 0xFF) / 2 =
        // 285 / 2 = 142, green 349 / 2 = 174, blue 308 / 2 = 154.
        assertEquals(Color.rgb((0x1E + 0xFF) / 2, (0x88 + 0xD5) / 2, (0xE5 + 0x4F) / 2), swatch(R.id.colorMapResultTextView));

        screen.findViewById(R.id.colorMapThirdColorActivatingConstraintLayout).performClick();
        drag(map.getWidth() * 0.7f, map.getHeight() * 0.7f, area(2, 1));
        // Three colours are averaged the same way, for example red (30 + 255 + 206) / 3 = 163.
        assertEquals(Color.rgb((0x1E + 0xFF + 0xCE) / 3, (0x88 + 0xD5 + 0x93) / 3, (0xE5 + 0x4F + 0xD8) / 3), swatch(R.id.colorMapResultTextView));

        // A second click on each row switches it off; with none on, the first marker reads + again
        // and the result hides.
        for (int row : new int[] {R.id.colorMapFirstColorActivatingConstraintLayout, R.id.colorMapSecondColorActivatingConstraintLayout,
                R.id.colorMapThirdColorActivatingConstraintLayout}) {
            screen.findViewById(row).performClick();
        }
        assertEquals("+", text(R.id.colorMapFirstColorActivatedTextView).getText().toString());
        assertEquals(View.INVISIBLE, text(R.id.colorMapResultTextView).getVisibility());
    }

    @Test
    public void theToolbarItemOpensThePigmentChart() {
        shadowOf(screen).clickMenuItem(R.id.action_segue_to_pigment_chart);
        // Only the component of the next started intent is checked, not any extras.
        assertEquals(PigmentChart.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
