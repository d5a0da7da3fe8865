/*
 * Starts the app's main activity with the skins, device service and PIN master key in place, waits
 * for its open to be logged, and renders the window into a PNG. It then clicks the Show PIN view,
 * types a PIN on the terminal and waits for a successful PIN result to be logged before closing.
 * Progress is seen only through SKIN_APP log lines polled by idleUntil. A message whose prefix
 * changes leaves a wait running to its 30-second limit, and the run then goes on without a
 * failure.
 */
package com.alnolix.lar.pinskin;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alnolix.lar.RobolectricHost;
import com.alnolix.lar.bc.Samples;
import com.alnolix.lar.larlib.BytesUtil;
import com.brirara.apiservice.Terminal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: Robolectric, the Android host here, starts the settings screen on a
 * terminal (the stand-in device service, with the skins and the master key of Show PIN
 * installed), prints what the app logs and writes a screenshot to target/screenshot.png. Then, as
 * the person at the terminal, it clicks Show PIN, types 1234 and enter on the keypad, and closes
 * the screen. Run it with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static boolean logged(String prefix) {
        // Checks every SKIN_APP message logged so far, so a matching message from before the
        // current step also counts.
        return ShadowLog.getLogsForTag("SKIN_APP").stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    @Test
    public void start() throws Exception {
        // Copies each log line to standard output as it is logged.
        ShadowLog.stream = System.out;
        RobolectricHost.installSkins();
        Terminal terminal = RobolectricHost.installDeviceService();
        // Show PIN uses 3DES master key 7 of key area region 5, KAP 1 (key index 01, PIN).
        terminal.loadMasterKey(5, 1, 7, BytesUtil.hexString2Bytes(Samples.MASTER_PIN));

        // setup takes the activity through create, start and resume, so the skins and the key have
        // to be installed first.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RobolectricHost.idleUntil(() -> logged("OPN"));
        View decor = controller.get().getWindow().getDecorView();
        // Settles animated drawables in their end state, so the screenshot shows views at rest.
        decor.jumpDrawablesToCurrentState();
        // Under NATIVE graphics mode, drawing into this bitmap produces real pixels; its size is
        // the decor's laid-out size after setup.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screenshot -> " + png.getAbsolutePath());

        ArrayList<View> showPin = new ArrayList<>();
        decor.findViewsWithText(showPin, "Show PIN", View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws IndexOutOfBoundsException if no view shows the text Show PIN.
        showPin.get(0).performClick();
        terminal.press("1234E");
        // The wait ends only on a GPN line logged with code 0.
        RobolectricHost.idleUntil(() -> logged("GPN(0) - "));
        controller.close();
    }
}
