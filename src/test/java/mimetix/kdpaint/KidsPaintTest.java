/*
 * Drives the KidsPaint activity under Robolectric through touches, key presses, menu items,
 * accelerometer events and dialog buttons, then checks the list of strokes, the rendered pixels
 * and the view background. Each test first sets any preferences with setting and then calls start,
 * and every helper after that acts on the activity and view that start stores. The pixel helper
 * renders the whole view into a new bitmap on each call, so two calls in a row give two separate
 * frames, and the colour-cycle tests compare them. The dialog helpers run the main looper first,
 * so a dialog posted by a click or key is showing before it is checked.
 */
package mimetix.kdpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paint screen's jobs, run the way a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KidsPaintTest {
    /**
     * JUnit builds a new instance for each test, so these fields start fresh each time, and
     * controller, activity and view stay null until start runs.
     */
    Context app = RuntimeEnvironment.getApplication();
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * A shadow accelerometer that shake later sends its readings through.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ActivityController<KidsPaint> controller;
    KidsPaint activity;
    KidsPaintView view;

    void start() {
        // The sensor is added before the activity is built, so it can be found while the activity
        // is being created.
        shadowOf(sensors).addSensor(accelerometer);
        // setup takes the activity through create, start and resume and makes it visible, so the
        // view has a size when pixel draws it.
        controller = Robolectric.buildActivity(KidsPaint.class).setup();
        activity = controller.get();
        view = activity.view;
    }

    /**
     * commit writes synchronously, so the value is in place before the next start or resume reads
     * the preferences.
     */
    void setting(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
    }

    void touch(int action, int x, int y) {
        // A single pointer with id 0, with both times 0 and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Down, one move and up, which the tests count as exactly one entry in view.lines.
     */
    void stroke(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /** A second finger goes down at (x2, y2) while the first stays at (x1, y1). */
    void twoFingers(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // The first pointer keeps the default id 0 and the second gets id 1.
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[0].x = x1;
        at[0].y = y1;
        at[1].x = x2;
        at[1].y = y2;
        // The pointer index goes into the index bits, so ACTION_POINTER_DOWN (5) | (1 << 8) gives
        // 0x105, which marks pointer 1 as the finger that went down.
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Arguments after the action: 2 pointers, their ids and coordinates, then meta and button
        // state 0, x and y precision 1, and device id, edge flags, source and flags all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void key(int keyCode) {
        // Sent to the activity rather than the view, so the activity's own key handling sees it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    void menu(int id) {
        // Runs the activity's options-menu handling for this item id without opening a menu.
        shadowOf(activity).clickMenuItem(id);
    }

    /**
     * The y axis carries gravity, so only x changes between shakes: with confirmation on, 16 is
     * ignored and 18 asks, and with confirmation off, 18 is ignored and 20 clears.
     */
    void shake(float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { x, 9.8f, 0 }).build());
    }

    AlertDialog dialog() {
        // Runs posted work first, so a dialog shown after a click or key is already showing when
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means no dialog was ever shown or the latest one is already gone, so
        // assertNull(dialog()) checks that nothing is asking.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void click(int button) {
        // Fails with a NullPointerException when no dialog is showing, so each click also checks
        // that one asked; the looper then runs whatever the button handler posted.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour the user sees at (x, y) of the canvas. */
    int pixel(int x, int y) {
        // Drawing the view includes its background, so the result matches what the user sees.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    static boolean bright(int color) {
        // True when any channel is at full 255, for example pure red 0xFFFF0000; black and greys
        // give false.
        return Color.red(color) == 255 || Color.green(color) == 255 || Color.blue(color) == 255;
    }

    int background() {
        // Throws ClassCastException once the background is a gradient or a bitmap, so call it only
        // where a plain colour is expected.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void startClearsToBlackAndShowsTheLogoAndShakeHint() {
        // With default preferences the canvas is black, the action bar shows, and both the
        // app-name toast and the shake hint appear.
        start();
        assertEquals(Color.BLACK, background());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_name)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.shake)));
    }

    @Test
    public void startWithBackgroundAndShakingOffClearsToWhiteWithoutTheHint() {
        setting("background", false);
        setting("shake", false);
        start();
        assertEquals(Color.WHITE, background());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.shake)));
    }

    @Test
    public void strokeFollowsTheFingerInABrightThickColourAndATapLeavesADot() {
        start();
        // A stroke plus a tap give two entries; the pixel one row below the line has the same
        // colour, so the line is thicker than one pixel, while (120, 200) stays black.
        stroke(40, 100, 200, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertEquals(2, view.lines.size());
        assertTrue(bright(pixel(120, 100)));
        assertEquals(pixel(120, 100), pixel(120, 101));
        assertTrue(bright(pixel(100, 300)));
        assertEquals(Color.BLACK, pixel(120, 200));
    }

    /** On a screen under 320 pixels wide the thin width would come out as 0. */
    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void thinLineSettingDrawsANarrowerStrokeEvenOnASmallScreen() {
        setting("thickline", false);
        start();
        // The line covers y = 100, but y = 102 stays black, so the thin stroke is narrower than
        // the thick one, whose next row down is lit.
        stroke(40, 100, 200, 100);
        assertTrue(bright(pixel(120, 100)));
        assertEquals(Color.BLACK, pixel(120, 102));
    }

    @Test
    public void twoFingersDrawAStraightLineBetweenThem() {
        start();
        // The first finger adds one entry and the second adds the joining line, which passes
        // through the midpoint (150, 150).
        twoFingers(50, 50, 250, 250);
        assertEquals(2, view.lines.size());
        assertTrue(bright(pixel(150, 150)));
    }

    @Test
    public void multitouchOffDrawsNoLineBetweenTwoFingers() {
        setting("multitouch", false);
        start();
        twoFingers(50, 50, 250, 250);
        // Only the first finger's entry is left, and the midpoint stays black.
        assertEquals(1, view.lines.size());
        assertEquals(Color.BLACK, pixel(150, 150));
    }

    @Test
    public void undoAndBackRemoveTheNewestStroke() {
        start();
        stroke(40, 100, 200, 100);
        stroke(40, 300, 200, 300);
        // Undo from the menu and the back key each remove the newest stroke, and its pixels go
        // back to black.
        menu(R.id.undo);
        assertEquals(1, view.lines.size());
        assertEquals(Color.BLACK, pixel(120, 300));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, view.lines.size());
        assertEquals(Color.BLACK, pixel(120, 100));
    }

    @Test
    public void undoAndBackWithNoStrokeClearAndKeepTheAppOpen() {
        start();
        // With nothing drawn, both are harmless, and back does not finish the activity.
        menu(R.id.undo);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, view.lines.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eraseAsksFirstAndItsButtonsClearStrokesOrScreenOrNothing() {
        start();
        stroke(40, 100, 200, 100);
        menu(R.id.erase);
        // The negative button keeps the stroke.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, view.lines.size());

        key(KeyEvent.KEYCODE_DPAD_UP);
        // HOME also opens the erase dialog; its positive button clears the strokes but keeps the
        // gradient set by DPAD_UP.
        key(KeyEvent.KEYCODE_HOME);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, view.lines.size());
        assertTrue(view.getBackground() instanceof GradientDrawable);

        stroke(40, 100, 200, 100);
        menu(R.id.erase);
        // The neutral button also puts back the plain black background.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, view.lines.size());
        assertEquals(Color.BLACK, background());
    }

    @Test
    public void callKeyAndShakeAskFirstAndOkClearsToTheBackground() {
        start();
        stroke(40, 100, 200, 100);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // CALL asks too, and its OK clears both the strokes and the gradient back to black.
        key(KeyEvent.KEYCODE_CALL);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, view.lines.size());
        assertEquals(Color.BLACK, background());

        stroke(40, 100, 200, 100);
        // 16 is below the threshold and asks nothing, while 18 opens the dialog.
        shake(16);
        assertNull(dialog());
        shake(18);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, view.lines.size());
    }

    @Test
    public void confirmationOffClearsAtOnceAndShakingNeedsNineteen() {
        // With confirmation off, erase, CALL and shaking clear at once without a dialog.
        setting("clear", false);
        start();
        key(KeyEvent.KEYCODE_DPAD_UP);
        stroke(40, 100, 200, 100);
        menu(R.id.erase);
        assertEquals(0, view.lines.size());
        assertTrue(view.getBackground() instanceof GradientDrawable);

        stroke(40, 100, 200, 100);
        key(KeyEvent.KEYCODE_CALL);
        assertNull(dialog());
        assertEquals(0, view.lines.size());
        assertEquals(Color.BLACK, background());

        stroke(40, 100, 200, 100);
        // 18 is no longer enough; 20 clears the stroke.
        shake(18);
        assertEquals(1, view.lines.size());
        shake(20);
        assertNull(dialog());
        assertEquals(0, view.lines.size());
    }

    @Test
    public void shakeIsIgnoredWhenOffWithNoStrokeOrWithADialogShowing() {
        start();
        // No stroke yet, so the shake asks nothing.
        shake(30);
        assertNull(dialog());

        stroke(40, 100, 200, 100);
        menu(R.id.exit);
        AlertDialog exit = dialog();
        // With the exit dialog up, a shake opens no second dialog.
        shake(30);
        assertSame(exit, dialog());
        click(DialogInterface.BUTTON_NEGATIVE);

        setting("shake", false);
        // With shaking off, even a strong shake leaves the stroke.
        shake(30);
        assertNull(dialog());
        assertEquals(1, view.lines.size());
    }

    @Test
    public void colourCycleRecoloursStrokesUntilAKeyOrMenuItemStopsIt() {
        start();
        stroke(40, 100, 200, 100);
        menu(R.id.cycle);
        long began = System.nanoTime();
        // Two frames taken one after the other differ while cycling, and taking them stays well
        // under half a second.
        assertNotEquals(pixel(120, 100), pixel(120, 100));
        // Two frames, and the UI thread is not held up between them.
        assertTrue(System.nanoTime() - began < 500_000_000L);

        // A key press stops the cycle, so the frames match again.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(pixel(120, 100), pixel(120, 100));

        // SEARCH starts the cycle again; undo then stops it and also removes the stroke.
        key(KeyEvent.KEYCODE_SEARCH);
        assertNotEquals(pixel(120, 100), pixel(120, 100));
        menu(R.id.undo);
        assertEquals(Color.BLACK, pixel(120, 100));
        assertFalse(view.colorCycle);
    }

    @Test
    public void touchDuringColourCycleOnlyStopsIt() {
        start();
        stroke(40, 100, 200, 100);
        key(KeyEvent.KEYCODE_SEARCH);
        // The touch stops the cycle without adding a stroke.
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        assertEquals(1, view.lines.size());
        assertEquals(pixel(120, 100), pixel(120, 100));
    }

    @Test
    public void colorGivesADarkGradientAndTheDpadGradientsEndInTheBackground() {
        start();
        // The color item gives a gradient where every colour has all channels below 128.
        menu(R.id.color);
        for (int color : ((GradientDrawable) view.getBackground()).getColors())
            assertTrue(Color.red(color) < 128 && Color.green(color) < 128 && Color.blue(color) < 128);

        int[] keys = { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                       KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER };
        GradientDrawable.Orientation[] orientations = { GradientDrawable.Orientation.LEFT_RIGHT,
                GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.TOP_BOTTOM,
                GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.TL_BR };
        // The position in the gradient's colour array that holds the black background: LEFT, UP
        // and CENTER put it at index 1, RIGHT and DOWN at index 0.
        int[] backgroundAt = { 1, 0, 1, 0, 1 };
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            GradientDrawable gradient = (GradientDrawable) view.getBackground();
            assertEquals(orientations[i], gradient.getOrientation());
            assertEquals(Color.BLACK, gradient.getColors()[backgroundAt[i]]);
        }
        // After DPAD_CENTER, the gradient is radial.
        assertEquals(GradientDrawable.RADIAL_GRADIENT, ((GradientDrawable) view.getBackground()).getGradientType());
    }

    @Test
    public void settingsScreenSwitchesTakeEffectBackOnThePaintScreen() {
        start();
        menu(R.id.pref);
        // The settings item starts the Preference activity, which is built here from that same
        // intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Preference settings = Robolectric.buildActivity(Preference.class, intent).setup().get();
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
        // Clicking the first of the five entries turns the background switch off.
        settings.getListView().performItemClick(null, 0, 0);
        settings.finish();
        // Resuming after the settings item reads the preferences again, so the canvas turns white.
        controller.pause().resume();
        assertFalse(Preference.getBackground(activity));
        assertEquals(Color.WHITE, background());
    }

    @Test
    public void settingsAreReadAgainOnlyAfterTheSettingsItem() {
        start();
        setting("background", false);
        // A preference changed outside the settings screen leaves the canvas black after resume.
        controller.pause().resume();
        assertEquals(Color.BLACK, background());
    }

    @Test
    public void exitAsksFirstAndOkCloses() {
        start();
        menu(R.id.exit);
        // Cancel keeps the activity open, and OK finishes it.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        menu(R.id.exit);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
