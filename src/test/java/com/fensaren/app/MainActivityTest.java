/*
 * Robolectric tests that drive MainActivity the way a device and its page would. Each test boots
 * the activity through start, then either calls the NativeControl JavaScript interface by
 * reflection or fires system input, and checks the window, started intents, preferences, vibrator
 * or WebView state. The main looper is paused, so work the activity posts runs only when a test
 * idles it, which is why waits are given in fake milliseconds. SystemAlarmPluginTest reuses start
 * and idleFor.
 */
package com.fensaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** 以设备身份给出 WebView 包，再由宿主启动 MainActivity。 */
    static MainActivity start(Intent intent) {
        // Registers a WebView provider package with the shadow before the activity is built, so
        // anything that asks for the current WebView package during setup gets a non-null answer.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the whole launch lifecycle, so everything onCreate registers is in place
        // when the activity is returned; a null intent means a launch without extras.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 像网页一样调用 NativeControl 的方法，再跑完主线程上排队的任务。 */
    private static Object nativeControl(MainActivity activity, String name, Object... args) throws Exception {
        // Takes the first public method with the given name; overloads are not told apart, so the
        // arguments must fit that method or invoke throws.
        Object control = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("NativeControl");
        for (Method m : control.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                Object result = m.invoke(control, args);
                // Drains the main looper so work the interface method posted to the main thread
                // has happened before the test asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test public void startRegistersPluginsAndNativeControl() {
        MainActivity activity = start(null);
        for (String name : new String[] {"Installer", "FileExport", "SystemAlarm", "BluetoothPrint", "SystemPrint"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        assertNotNull(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("NativeControl"));
    }

    @Test public void splashOverlayFadesOutAndBarsTurnWhite() {
        MainActivity activity = start(null);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The splash overlay is expected to be the decor view's last child, with the logo as its
        // first child.
        ViewGroup overlay = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(0xFF0F766E, ((ColorDrawable) overlay.getBackground()).getColor());
        ImageView logo = (ImageView) overlay.getChildAt(0);
        assertEquals(R.drawable.splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(0xFF0F766E, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF0F766E, activity.getWindow().getNavigationBarColor());

        // Idles 1500 + 220 + 100 = 1820 ms of fake time, after which the overlay must be detached
        // and both bars switched from the splash colour to white.
        idleFor(1500 + 220 + 100);
        assertEquals(-1, decor.indexOfChild(overlay));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
    }

    @Test public void uncaughtExceptionsAreAppendedToCrashLogThenHandedOn() throws Exception {
        // The recorder is installed before start, so the handler MainActivity sets up during
        // launch hands exceptions on to it; the finally block restores the runner's handler for
        // later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            MainActivity activity = start(null);
            RuntimeException first = new RuntimeException("first crash");
            RuntimeException second = new RuntimeException("second crash");
            // Calls the installed handler directly twice instead of crashing a thread; the second
            // call shows the log is appended to, not overwritten.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), first);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), second);

            String log = new String(Files.readAllBytes(
                    new File(activity.getExternalFilesDir(null), "crash.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("java.lang.RuntimeException: first crash"));
            assertTrue(log, log.contains("java.lang.RuntimeException: second crash"));
            assertEquals(List.of(first, second), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * Preferences persist between the two activities started in one test, so the second start
     * finds lastVer already stored and must leave the cache alone; idleFor(300) lets a delayed
     * clear run if one was scheduled.
     */
    @Test public void newVersionClearsWebViewCacheOnlyOnce() {
        MainActivity first = start(null);
        assertEquals("1.0", first.getPreferences(Context.MODE_PRIVATE).getString("lastVer", null));
        idleFor(300);
        assertTrue(shadowOf(first.getBridge().getWebView()).wasClearCacheCalled());

        MainActivity again = start(null);
        idleFor(300);
        assertFalse(shadowOf(again.getBridge().getWebView()).wasClearCacheCalled());
    }

    @Test public void coldStartNotificationIsKeptUntilCleared() throws Exception {
        String payload = "{\"id\":7}";
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).putExtra("LocalNotficationObject", payload));
        assertEquals(payload, nativeControl(activity, "coldNotif"));
        nativeControl(activity, "clearColdNotif");
        assertNull(nativeControl(activity, "coldNotif"));
    }

    @Test public void coldStartDropsEmptyOrOversizedPayload() throws Exception {
        // Both an empty string and a 20000-character string must be dropped; the exact size limit
        // is not pinned here.
        for (String payload : new String[] {"", "x".repeat(20000)}) {
            MainActivity activity = start(new Intent(Intent.ACTION_MAIN).putExtra("LocalNotficationObject", payload));
            assertNull(nativeControl(activity, "coldNotif"));
        }
    }

    @Test public void exitAppFinishesActivity() throws Exception {
        MainActivity activity = start(null);
        nativeControl(activity, "exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test public void setLandscapeTogglesOrientation() throws Exception {
        MainActivity activity = start(null);
        nativeControl(activity, "setLandscape", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        nativeControl(activity, "setLandscape", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test public void vibrateIsOneShotClampedTo100ms() throws Exception {
        MainActivity activity = start(null);
        // A 500 ms request must become a single 100 ms vibration and report true.
        assertEquals(true, nativeControl(activity, "vibrate", 500));
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test public void vibrateWithoutVibratorReturnsFalse() throws Exception {
        MainActivity activity = start(null);
        shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator()).setHasVibrator(false);
        assertEquals(false, nativeControl(activity, "vibrate", 50));
    }

    @Test public void openExternalPrefersTaobaoForWebLinks() throws Exception {
        MainActivity activity = start(null);
        // Surrounding spaces must be trimmed; the web link is sent to one specific app package
        // with the trimmed URI.
        nativeControl(activity, "openExternal", " https://item.taobao.com/item.htm?id=1 ");
        Intent taobao = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.taobao.taobao", taobao.getPackage());
        assertEquals(Uri.parse("https://item.taobao.com/item.htm?id=1"), taobao.getData());

        // A non-web scheme gets a plain ACTION_VIEW with no package, leaving resolution to the
        // system; blank input below starts nothing.
        nativeControl(activity, "openExternal", "tel:10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertNull(dial.getPackage());

        nativeControl(activity, "openExternal", " ");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void openExternalFallsBackToBrowserWithoutTaobao() throws Exception {
        MainActivity activity = start(null);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checkActivities on, starting an intent nothing resolves throws; only the browser
        // handles https, so the package-targeted launch fails and a package-free VIEW for the same
        // URI is expected instead.
        shadowOf(activity.getApplication()).checkActivities(true);

        nativeControl(activity, "openExternal", "https://item.taobao.com/item.htm?id=1");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNull(opened.getPackage());
        assertEquals(Uri.parse("https://item.taobao.com/item.htm?id=1"), opened.getData());
    }

    @Test public void openUrlStartsViewIntent() throws Exception {
        MainActivity activity = start(null);
        nativeControl(activity, "openUrl", "https://example.com/help");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());

        // The cast passes one null argument rather than a null varargs array; a null URL must be
        // ignored.
        nativeControl(activity, "openUrl", (Object) null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backKeyIsHandedToPage() {
        MainActivity activity = start(null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The evaluated script calls the page's window.__hsyOnBack hook when present and otherwise
        // steps back in history, and the activity stays open.
        assertTrue(js, js.contains("if(window.__hsyOnBack){window.__hsyOnBack();}else{window.history.back();}"));
        assertFalse(activity.isFinishing());
    }
}
