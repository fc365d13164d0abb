/*
 * Hosts the Capacitor web app and adds native glue around it. onCreate installs a crash logger,
 * registers the plugins before super.onCreate builds the bridge, then covers the window with a
 * timed splash overlay. It also clears the WebView cache once per new versionName, keeps any
 * cold-start notification payload, and exposes a NativeControl JavaScript object whose
 * activity-touching methods hop to the UI thread. The back key is routed into the page rather than
 * closing the activity. applySystemBars is shared by the splash and its teardown: splash-coloured
 * bars with light icons while the overlay shows, white bars with dark icons afterwards.
 */
package com.fensaren.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
  private static final String TAG = "HSY-CRASH";

    // 冷启动通知 payload 在启动 Intent 中的 extra key
    private static final String NOTIFICATION_OBJ_INTENT_KEY = "LocalNotficationObject";
    // 冷启动通知 payload JSON，供 JS 经 bridge 读取；为空表示非冷启动或已被清空
    private volatile String coldNotifJson = null;

  @Override
    public void onCreate(Bundle savedInstanceState) {
                // 未捕获异常追加写入 getExternalFilesDir/crash.log，再交给原有的默认处理器
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced before anything else, so crashes during plugin
        // registration or bridge setup are also written to the log file.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    // getExternalFilesDir can return null when external storage is unavailable;
                    // then nothing is written, but the previous handler still runs below.
                    File dir = getExternalFilesDir(null);
                    if (dir != null) {
                        File f = new File(dir, "crash.log");
                        String msg = "=== " + now() + " ===\nThread: " + t.getName() + "\n" + stackTrace(e) + "\n";
                        // Append mode keeps earlier crash blocks; each block is a timestamp line,
                        // the thread name, then the full stack trace.
                        FileOutputStream fos = new FileOutputStream(f, true);
                        fos.write(msg.getBytes("UTF-8"));
                        fos.close();
                    }
                } catch (Throwable th) { Log.e(TAG, "crash-log write failed", th); }
                // Inside this anonymous class, this is the new handler itself, so the check keeps
                // it from calling itself; passing on to prev lets the platform still end the
                // process or report the crash as before.
                if (prev != null && prev != this) prev.uncaughtException(t, e);
            }
        });
        // registerPlugin 在 super.onCreate 之前调用；单个插件注册失败只记日志，不中断启动。
        try { registerPlugin(InstallerPlugin.class); } catch (Throwable e) { Log.e(TAG, "register InstallerPlugin failed", e); }
        try { registerPlugin(FileExportPlugin.class); } catch (Throwable e) { Log.e(TAG, "register FileExportPlugin failed", e); }
        try { registerPlugin(SystemAlarmPlugin.class); } catch (Throwable e) { Log.e(TAG, "register SystemAlarmPlugin failed", e); }

        try { registerPlugin(BluetoothPrintPlugin.class); } catch (Throwable e) { Log.e(TAG, "register BluetoothPrintPlugin failed", e); }

        try { registerPlugin(SystemPrintPlugin.class); } catch (Throwable e) { Log.e(TAG, "register SystemPrintPlugin failed", e); }

    // super.onCreate creates the bridge and its WebView, which every getBridge() step below
    // depends on.
    super.onCreate(savedInstanceState);
    // Sets the resting white bars first; showSplashOverlay right after overrides them until the
    // overlay is removed.
    applySystemBars(Color.WHITE, true, Color.WHITE, true);
        showSplashOverlay();

        // 记住上次运行的版本号(versionName)，版本变化时延迟清一次 WebView 缓存；版本未变则不清。
        try {
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            String curVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String lastVer = sp.getString("lastVer", "");
            // On first run lastVer defaults to an empty string, so the cache is cleared then as
            // well; the new version is stored before the clear, so a later launch of the same
            // version skips it.
            if (!curVer.equals(lastVer)) {
                sp.edit().putString("lastVer", curVer).apply();
                Log.i("HSY-CACHE", "version changed -> clear webview cache (last=" + lastVer + ")");
                // The clear runs 300ms later on the main thread, after onCreate returns; if the
                // bridge or WebView is still missing then, nothing is cleared but the success line
                // is still logged.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run() {
                    try {
                        if (getBridge() != null && getBridge().getWebView() != null) {
                            getBridge().getWebView().clearCache(true);
                        }
                        Log.i("HSY-CACHE", "webview cache cleared");
                    } catch (Exception e) { Log.w("HSY-CACHE", "clearCache failed: " + e.getMessage()); }
                } }, 300);
            }
        } catch (Exception e) { Log.w("HSY-CACHE", "version check failed: " + e.getMessage()); }

        // 由本地通知冷启动时，通知对象以 JSON 字符串放在启动 Intent 的 extra 中；暂存供 JS 经 bridge 读取。
        try {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                String notifJson = startIntent.getStringExtra(NOTIFICATION_OBJ_INTENT_KEY);
                // 空串或超长的 payload 丢弃
                if (notifJson != null && notifJson.length() > 0 && notifJson.length() < 20000) {
                    coldNotifJson = notifJson;
                }
            }
        } catch (Throwable e) { Log.e(TAG, "cold notif read failed", e); }

        try {
            // All WebView setup sits behind this null check; without a WebView, no NativeControl
            // object is added and the page cannot call any of these methods.
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().getSettings().setAllowUniversalAccessFromFileURLs(false);
                getBridge().getWebView().getSettings().setUseWideViewPort(true);
                getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
                // The page reaches this object as window.NativeControl; WebView calls its methods
                // on a background thread, which is why the ones that touch the activity post to
                // the UI thread.
                getBridge().getWebView().addJavascriptInterface(new Object() {
                    @JavascriptInterface public void exitApp() {
                        runOnUiThread(new Runnable() { @Override public void run() {
                            try {
                                // finishAndRemoveTask ends the activity and also drops its task
                                // from the recents list.
                                finishAndRemoveTask();
                            } catch (Throwable t) { Log.e(TAG, "exit failed", t); }
                        } });
                    }
                    @JavascriptInterface public void setLandscape(boolean landscape) {
                        runOnUiThread(new Runnable() { @Override public void run() {
                            try {
                                // Passing false does not force portrait; it returns the
                                // orientation choice to the system.
                                setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            } catch (Throwable t) { Log.e(TAG, "setLandscape failed", t); }
                        } });
                    }

                    // 原生单次振动，时长限制在 1-100ms；拿不到振动器或本机无振动器时返回 false。
                    // Android 12+ 经 VibratorManager 取默认振动器。
                    @JavascriptInterface public boolean vibrate(int ms) {
                        try {
                            // Clamps the request: 250 becomes 100, while 0 or -5 becomes 1.
                            int dur = Math.max(1, Math.min(100, ms));
                            Vibrator v;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                                v = (vm != null) ? vm.getDefaultVibrator() : null;
                            } else {
                                v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            }
                            if (v == null) { Log.w(TAG, "vibrate: 拿不到 Vibrator"); return false; }
                            if (!v.hasVibrator()) { Log.w(TAG, "vibrate: 本机无振动器"); return false; }
                            v.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE));
                            return true;
                        } catch (Throwable t) { Log.e(TAG, "vibrate failed", t); return false; }
                    }

                    // 冷启动通知 payload JSON；无或已清空时为 null。
                    @JavascriptInterface public String coldNotif() {
                        // Read on the JavaScript thread but written on the main thread in
                        // onCreate; the volatile field makes that write visible here. Until
                        // clearColdNotif runs, every call returns the same payload.
                        return coldNotifJson;
                    }
                    // 消费后清空，防重复路由
                    @JavascriptInterface public void clearColdNotif() {
                        coldNotifJson = null;
                    }

                    // 在 UI 线程以 VIEW Intent 打开外部链接：http(s) 先尝试交给淘宝 App，失败再交给默认浏览器；
                    // 其他 scheme 直接派发 VIEW Intent。
                    @JavascriptInterface public void openExternal(String url) {
                        if (url == null) return;
                        final String target = url.trim();
                        if (target.length() == 0) return;
                        runOnUiThread(new Runnable() { @Override public void run() {
                            // http and https links first target one fixed app package;
                            // startActivity throws when that package is absent, and the catch then
                            // retries the same link without a package so any installed handler
                            // opens it.
                            if (target.startsWith("http://") || target.startsWith("https://")) {
                                try {
                                    Intent taobao = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                    taobao.setPackage("com.taobao.taobao");
                                    taobao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(taobao);
                                    // Returning here keeps the generic VIEW attempt below from
                                    // opening the link a second time.
                                    return;
                                } catch (Throwable ignore) {
                                    try {
                                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                        browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(browser);
                                    } catch (Throwable t2) {
                                        Log.e(TAG, "openExternal(browser) failed: " + target, t2);
                                    }
                                    return;
                                }
                            }
                            // Other schemes go straight to whatever app resolves the VIEW intent;
                            // a failure is only logged.
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Throwable t) { Log.e(TAG, "openExternal failed: " + target, t); }
                        } });
                    }

                    // 在 UI 线程以系统 VIEW Intent 打开链接。
                    @JavascriptInterface public void openUrl(String url) {
                        if (url == null) return;
                        final String target = url.trim();
                        if (target.length() == 0) return;
                        runOnUiThread(new Runnable() { @Override public void run() {
                            try {
                                // Unlike openExternal, no package is preferred, so the system
                                // picks the handler for every scheme.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Throwable t) { Log.e(TAG, "openUrl failed: " + target, t); }
                        } });
                    }
                }, "NativeControl");
            }
        } catch (Throwable e) { Log.e(TAG, "webview setup failed", e); }

        // 返回键交给网页处理：优先调 window.__hsyOnBack()，未定义时 window.history.back()。
        try {
            // Registered with this activity as lifecycle owner; being enabled from the start, it
            // takes every back press before the default handling.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
                    if (wv == null) {
                        // 拿不到 WebView → 关闭本回调，走系统默认返回
                        setEnabled(false);
                        // Disabling first is required: with the callback still enabled, this
                        // re-dispatch would land in it again instead of reaching the default
                        // behaviour.
                        getOnBackPressedDispatcher().onBackPressed();
                        return;
                    }
                    // Posting to the WebView runs the script on its thread after the current event
                    // completes.
                    wv.post(new Runnable() { @Override public void run() {
                        try {
                            // The wrapper swallows script errors so a throwing page hook leaves no
                            // uncaught error; the result callback is null because nothing is read
                            // back.
                            String js =
                                "(function(){try{" +
                                  "if(window.__hsyOnBack){window.__hsyOnBack();}" +
                                  "else{window.history.back();}" +
                                "}catch(e){}})()";
                            wv.evaluateJavascript(js, null);
                        } catch (Throwable t) { Log.e(TAG, "back dispatch failed", t); }
                    } });
                }
            });
        } catch (Throwable e) { Log.e(TAG, "back callback failed", e); }
  }

    /*
       启动遮罩：在 decorView 上叠一层不透明 FrameLayout，居中显示 splash_logo，
       系统栏同色、浅色图标。1500ms 后 220ms 淡出并移除，再把系统栏恢复为白底深色图标。
       任何 Throwable 仅记日志，不影响启动。
     */
    private void showSplashOverlay() {
        try {
            // Switches the bars to the overlay colour before adding it, so the whole screen shows
            // one colour during the splash.
            applySystemBars(0xFF0F766E, false, 0xFF0F766E, false);
            // Adding to the decor view places the overlay above all activity content, including
            // the WebView, without changing the content layout.
            final ViewGroup decor = (ViewGroup) getWindow().getDecorView();

            final FrameLayout overlay = new FrameLayout(this);
            overlay.setBackgroundColor(0xFF0F766E);
            overlay.setClickable(true); // 吞掉点击，防启动期误触下层

            final ImageView logo = new ImageView(this);
            float density = getResources().getDisplayMetrics().density;
            // 128dp converted to pixels: at density 2.0 the logo is 256 by 256 pixels.
            final int logoPx = (int) (128 * density);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(logoPx, logoPx);
            lp.gravity = Gravity.CENTER;
            logo.setLayoutParams(lp);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setImageResource(R.drawable.splash_logo);

            overlay.addView(logo);
            decor.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // 1500ms 后淡出，结束时移除遮罩并恢复系统栏配色
            overlay.postDelayed(new Runnable() { @Override public void run() {
                try {
                    // The fade takes 220ms after the 1500ms wait, so the overlay is gone about
                    // 1.72 seconds after it was added; removal and the white bars happen only once
                    // the fade ends.
                    overlay.animate().alpha(0f).setDuration(220).withEndAction(new Runnable() {
                        @Override public void run() {
                            try { decor.removeView(overlay); } catch (Throwable ignore) {}
                            applySystemBars(Color.WHITE, true, Color.WHITE, true);
                        }
                    }).start();
                } catch (Throwable e) {
                    // If starting the animation throws, the overlay is removed at once so it never
                    // stays covering the app.
                    try { decor.removeView(overlay); } catch (Throwable t) {}
                    applySystemBars(Color.WHITE, true, Color.WHITE, true);
                }
            } }, 1500);
        } catch (Throwable e) {
            Log.w(TAG, "splash overlay failed: " + e.getMessage());
            // A failure here comes before the delayed restore is scheduled, so the resting white
            // bars are applied directly.
            applySystemBars(Color.WHITE, true, Color.WHITE, true);
        }
    }

    /** 设置状态栏/导航栏颜色及图标浅深。 */
    private void applySystemBars(int statusColor, boolean statusLight, int navColor, boolean navLight) {
        try {
            Window w = getWindow();
            w.setStatusBarColor(statusColor);
            w.setNavigationBarColor(navColor);
            View dv = w.getDecorView();
            // Reads the current flags and sets or clears only the two light-bar bits, leaving
            // every other system UI flag as it was.
            int vis = dv.getSystemUiVisibility();
            // A set light flag means dark icons for a light bar; clearing it gives light icons, as
            // used over the splash colour.
            vis = statusLight ? (vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (vis & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            vis = navLight ? (vis | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : (vis & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            dv.setSystemUiVisibility(vis);
        } catch (Throwable e) { Log.w(TAG, "applySystemBars failed: " + e.getMessage()); }
    }

  private static String now() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // crashes can arrive on any thread; the time is in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
    private static String stackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        // printStackTrace includes the cause chain; flushing before toString makes sure the whole
        // trace has reached the StringWriter.
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
