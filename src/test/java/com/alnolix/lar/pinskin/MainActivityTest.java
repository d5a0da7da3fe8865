/*
 * Tests the screen that sets the PIN pad's look, run under Robolectric. setUp installs the skins
 * and the device service, loads sample keys and stores known settings in the default preferences.
 * Each test opens the screen through start(), which waits until the app's log reports the pinpad
 * open. The tests then check that the views show the stored settings, that Submit and Reset
 * broadcast the values and store them, and that Show PIN logs a PIN block. tearDown closes every
 * screen a test leaves open.
 */
package com.alnolix.lar.pinskin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnolix.lar.RobolectricHost;
import com.alnolix.lar.bc.Samples;
import com.brirara.apiservice.Terminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric runs the activities on a simulated Android framework and keeps android.util.Log
 * output in ShadowLog, which start() and logged() read.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private Terminal terminal;
    /**
     * Holds every controller started in the test so tearDown can close it; a test that closes one
     * itself removes it first, so it is not closed twice.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Counts the screens started in this test; JUnit makes a new instance for each test method, so
     * this starts at 0.
     */
    private int opened;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RobolectricHost.installSkins();
        terminal = RobolectricHost.installDeviceService();
        Samples.loadKeys(terminal);
        // apply() updates the in-memory preferences at once, so the activity reads these values.
        // They match what opensWithStoredValues asserts; the handle-back setting is never stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(PinSkin.DIM_AMOUNT, 45).putInt(PinSkin.PIN_HEIGHT, 300).putInt(PinSkin.PIN_WIDTH, 200)
                .putInt(PinSkin.GRAVITY, Gravity.TOP).putBoolean(PinSkin.SHOW_INPUT, true)
                .putString(PinSkin.SKIN_NAME, "LAR_DARK").apply();
    }

    /**
     * Starts the screen and waits until its pinpad is open, as the app's log tells.
     */
    private MainActivity start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        // The wait ends when the number of OPN(0) lines equals the number of starts. For example,
        // the second start waits for a second line, so the first screen's line cannot end it
        // early.
        int expected = ++opened;
        RobolectricHost.idleUntil(() -> ShadowLog.getLogsForTag("SKIN_APP").stream()
                .filter(log -> log.msg.startsWith("OPN(0)")).count() == expected);
        return controller.get();
    }

    /**
     * Closing the screen closes its pinpad.
     */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : started) {
            controller.close();
        }
    }

    /**
     * String.matches needs the whole message to match, so a regex must cover the full log text.
     */
    private static long logged(String regex) {
        return ShadowLog.getLogsForTag("SKIN_APP").stream().filter(log -> log.msg.matches(regex)).count();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String selected(MainActivity activity, int id) {
        return (String) ((Spinner) activity.findViewById(id)).getSelectedItem();
    }

    private static void click(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains label, ignoring case. get(0)
        // throws when nothing matched, and performClick returns false when no click listener is
        // set; either way the test fails.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(label, found.get(0).performClick());
    }

    @Test
    public void opensWithStoredValues() throws Exception {
        MainActivity activity = start();
        assertEquals("45", text(activity, R.id.dim_amount_value));
        assertEquals("300", text(activity, R.id.pin_height_value));
        assertEquals("200", text(activity, R.id.pin_width_value));
        assertTrue(((CheckBox) activity.findViewById(R.id.show_input_check_box)).isChecked());
        // Unchecked because setUp stores no handle-back value.
        assertFalse(((CheckBox) activity.findViewById(R.id.handle_back_check_box)).isChecked());
        assertEquals("Top", selected(activity, R.id.pin_position_spinner));
        assertEquals("LAR_DARK", selected(activity, R.id.skin_name_spinner));
    }

    @Test
    public void submitBroadcastsAndStoresTheValues() throws Exception {
        MainActivity activity = start();
        // Seek bar values are rounded down: 62 to 60 for dim, 257 to 250 for the height.
        ((SeekBar) activity.findViewById(R.id.dim_amount_seek_bar)).setProgress(62);
        ((SeekBar) activity.findViewById(R.id.pin_height_seek_bar)).setProgress(257);
        ((CheckBox) activity.findViewById(R.id.handle_back_check_box)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.skin_name_spinner)).setSelection(0);
        // Position 0 of the skin spinner holds LAR_LIGHT, as the broadcast check below expects.
        click(activity, "Submit");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Submit's broadcast is taken as the last one sent.
        Intent skin = sent.get(sent.size() - 1);
        assertEquals(PinSkin.SET_SKIN_ACTION, skin.getAction());
        assertEquals("LAR_LIGHT", skin.getStringExtra(PinSkin.SKIN_NAME));
        assertEquals(Gravity.TOP, skin.getIntExtra(PinSkin.GRAVITY, 0));
        // Width, gravity and show input were left alone, so their setUp values (200, TOP, true)
        // must come through.
        assertEquals(200, skin.getIntExtra(PinSkin.PIN_WIDTH, 0));
        assertEquals(250, skin.getIntExtra(PinSkin.PIN_HEIGHT, 0));
        assertTrue(skin.getBooleanExtra(PinSkin.SHOW_INPUT, false));
        assertTrue(skin.getBooleanExtra(PinSkin.HANDLE_BACK_KEY, false));
        assertEquals(60, skin.getIntExtra(PinSkin.DIM_AMOUNT, 0));

        // The first screen is removed before it is closed to keep tearDown from closing it again.
        // The new screen has to read back what Submit stored, and start() now waits for a second
        // OPN(0).
        started.remove(0).close();
        MainActivity next = start();
        assertEquals("60", text(next, R.id.dim_amount_value));
        assertEquals("250", text(next, R.id.pin_height_value));
        assertTrue(((CheckBox) next.findViewById(R.id.handle_back_check_box)).isChecked());
        assertEquals("LAR_LIGHT", selected(next, R.id.skin_name_spinner));
    }

    @Test
    public void resetBringsBackTheDefaults() throws Exception {
        MainActivity activity = start();
        click(activity, "Reset");

        // After Reset, the views show the default values in place of the ones stored in setUp.
        assertEquals("30", text(activity, R.id.dim_amount_value));
        assertFalse(((CheckBox) activity.findViewById(R.id.show_input_check_box)).isChecked());
        assertEquals("Bottom", selected(activity, R.id.pin_position_spinner));
        assertEquals("LAR_LIGHT", selected(activity, R.id.skin_name_spinner));
        // The preferences must hold the defaults too, not just the views.
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(30, stored.getInt(PinSkin.DIM_AMOUNT, 0));
        assertEquals(Gravity.BOTTOM, stored.getInt(PinSkin.GRAVITY, 0));
        Intent skin = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(30, skin.getIntExtra(PinSkin.DIM_AMOUNT, 0));
    }

    @Test
    public void showPinLogsTheBlockAndClosingTheScreenClosesThePinpad() throws Exception {
        MainActivity activity = start();
        click(activity, "Show PIN");
        terminal.press("1234E");
        // The PIN block, and no KSN for a master/working key.
        String result = "GPN\\(0\\) - [0-9A-F]{16}0{20}";
        // The wait is for exactly one matching line. The assertion fails if the wait ended without
        // one.
        RobolectricHost.idleUntil(() -> logged(result) == 1);
        assertEquals(1, logged(result));

        started.remove(0).close();
        // Closing the screen must log exactly one CLO(0) line.
        assertEquals(1, logged("CLO\\(0\\).*"));
    }
}
