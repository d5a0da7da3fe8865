/*
 * Sets up, inside a Robolectric run, the Android side that the library and app expect from a
 * terminal. installDeviceService routes bindService for one action-and-package intent to the
 * binder of a service built by Robolectric. installSkins registers skin packages that answer one
 * category query and carry one string resource each. offMainThread and idleUntil drive the main
 * looper by hand, because here it advances only when idled: a blocking call on the main thread
 * would wait forever for work queued behind it. Callers install the device service before anything
 * binds, and run blocking opens through offMainThread.
 */
package com.alnolix.lar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;

import com.brirara.apiservice.Terminal;
import com.brirara.apiservice.USDKDeviceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The host's part that a terminal does for the app and the library under Robolectric: the apps
 * installed beside them, the device service among them.
 */
public final class RobolectricHost {

    /**
     * The PIN-entry skins installed on this terminal, one package each.
     */
    public static final String[] SKINS = {"LAR_LIGHT", "LAR_DARK"};

    private RobolectricHost() {
    }

    /**
     * Installs the stand-in device service for the intent that DeviceHelper binds, and returns its
     * terminal, on which the run acts as the person at the terminal.
     */
    public static Terminal installDeviceService() {
        Application app = RuntimeEnvironment.getApplication();
        USDKDeviceService service = Robolectric.setupService(USDKDeviceService.class);
        // Only an intent with exactly this action and package is matched; a bind with any other
        // intent does not receive this service's binder.
        Intent intent = new Intent("com.brirara.apiservice").setPackage("com.brirara.apiservice");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.brirara.apiservice", USDKDeviceService.class.getName()),
                service.onBind(intent));
        // The terminal comes from the same service instance whose binder was registered above, so
        // keys loaded and keys pressed on it reach the service that the bind hands out.
        return service.getTerminal();
    }

    /**
     * Installs one skin app per name in SKINS, each answering the skin category with its
     * string/skin_name.
     */
    public static void installSkins() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Intent query = new Intent(Intent.ACTION_VIEW, null);
        query.addCategory("com.landicorp.pinpad.pinentry.server.SKIN");
        for (String skin : SKINS) {
            // For example LAR_DARK becomes package com.alnolix.lar.skin.lar_dark with activity
            // com.alnolix.lar.skin.lar_dark.SkinActivity; toLowerCase uses the default locale.
            String pkg = "com.alnolix.lar.skin." + skin.toLowerCase();
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.installPackage(info);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = pkg;
            resolve.activityInfo.name = pkg + ".SkinActivity";
            // Every skin's ResolveInfo is added under this one query intent, so a lookup with it
            // lists all installed skins.
            pm.addResolveInfoForIntent(query, resolve);
            // The skin's own resources hold only string/skin_name, under id 1.
            ShadowPackageManager.resources.put(pkg, new Resources(app.getAssets(),
                    app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    // Only the fully qualified pkg:string/skin_name form matches. Any other name,
                    // or the short name given with a separate defType and defPackage, yields 0,
                    // the Resources value for not found.
                    return name.equals(pkg + ":string/skin_name") ? 1 : 0;
                }
            });
            // Id 1 has to equal the id getIdentifier returns above; the string's value is the
            // SKINS entry itself, e.g. LAR_LIGHT.
            pm.addStringResource(pkg, 1, skin);
        }
    }

    /**
     * Runs call on another thread while this, the main thread, idles the main looper, as the
     * looper of a device runs by itself: Pinpad.open() waits there for the service connection
     * that the main looper delivers.
     */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        // FutureTask captures the call's result or exception, so task.get returns the value or
        // throws an ExecutionException wrapping what the call threw.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The main thread idles instead of blocking in get, since the call may be waiting for
        // something only the main looper delivers.
        idleUntil(task::isDone);
        return task.get();
    }

    /**
     * Idles the main looper until the condition holds, for at most 30 seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. The condition is checked first, so an already true
        // condition returns without a single idle. On reaching the deadline the loop ends without
        // error and the caller gets no sign of whether the condition came true.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets other threads post work between idles instead of spinning.
            Thread.sleep(5);
        }
    }
}
