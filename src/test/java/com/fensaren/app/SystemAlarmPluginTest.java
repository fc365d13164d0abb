/*
 * Robolectric tests for the SystemAlarm plugin, driven through the same androidBridge message path
 * a page uses. post writes a Capacitor message with a fresh callbackId, the plugin answers from a
 * background thread, and answer polls the WebView until the fromNative reply for that id is
 * evaluated. installClock and nextAlarmAt fake a clock app and a pending system alarm, so
 * available, set and openClock can be checked against known device state.
 */
package com.fensaren.app;

import static com.fensaren.app.MainActivityTest.idleFor;
import static com.fensaren.app.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.AlarmClock;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SystemAlarmPluginTest {
    private static final String CLOCK_PKG = "com.android.deskclock";
    private MainActivity activity;
    /**
     * Gives each call in a test a distinct id: cb1, cb2 and so on.
     */
    private int callbackSeq;
    /**
     * Keeps the intent set launched for a result so a test can check its extras after setAlarm
     * returns.
     */
    private Intent alarmIntent;

    @Before public void startApp() {
        activity = start(null);
    }

    /** 等后台插件线程的结果经主线程交回。 */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // Polls up to 500 times with a 10 ms real sleep, about five seconds, draining the main
        // looper each round because the background result reaches the WebView through it; a null
        // from the supplier means not yet.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /** 像网页一样经 androidBridge 发起调用，返回其 callbackId。 */
    private String post(String method, String options) {
        // options is inserted unquoted, so it must already be a JSON object literal.
        String callbackId = "cb" + (++callbackSeq);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"SystemAlarm\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** 读 WebView 上 window.Capacitor.fromNative({...}) 的应答。 */
    private JSONObject answer(String callbackId) throws Exception {
        String js = await(() -> {
            String last = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            // Only the most recently evaluated script is inspected, so the reply must be the
            // latest JavaScript the bridge ran when a poll looks.
            return last != null && last.contains("\"callbackId\":\"" + callbackId + "\"") ? last : null;
        });
        // Cuts from the first { to the last } to strip the fromNative wrapper, leaving the reply
        // with its success, data or error fields.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    private void installClock(String... actions) {
        ComponentName clock = new ComponentName(CLOCK_PKG, CLOCK_PKG + ".DeskClock");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(clock);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            // Implicit launches only match activities whose filters declare CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(clock, filter);
        }
        // From here on, starting an intent no registered activity resolves throws, as on a device
        // without a matching app.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** 设备上下一闹钟定在明天 hour:minute，返回其触发时刻。 */
    private long nextAlarmAt(int hour, int minute) {
        // Example: with 7 and 30 on a Monday this gives Tuesday 07:30:00.000 local time, which
        // AlarmManager then reports as the next alarm clock.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        activity.getSystemService(AlarmManager.class).setAlarmClock(
                new AlarmManager.AlarmClockInfo(c.getTimeInMillis(), null),
                PendingIntent.getBroadcast(activity, 0, new Intent("clock"), PendingIntent.FLAG_IMMUTABLE));
        return c.getTimeInMillis();
    }

    /** 页面调 set，时钟 APP 以 resultCode 返回；应答要等 700ms，返回其 data。 */
    private String setAlarm(String options, int resultCode) throws Exception {
        String callbackId = post("set", options);
        // Waits until the plugin has started the clock for a result, then feeds back the chosen
        // result code.
        alarmIntent = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        shadowOf(activity).receiveResult(alarmIntent, resultCode, null);
        // The reply must arrive exactly 700 ms after the result: nothing after 699 ms, the answer
        // after one more.
        idleFor(699);
        assertFalse(String.valueOf(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()).contains(callbackId));
        idleFor(1);
        return answer(callbackId).getJSONObject("data").toString();
    }

    @Test public void availableReportsPermissionAndClockApp() throws Exception {
        installClock(AlarmClock.ACTION_SET_ALARM);
        // SET_ALARM is not granted, so permission and canAuto are false even though a clock
        // handles ACTION_SET_ALARM.
        assertEquals("{\"perms\":{\"com.android.alarm.permission.SET_ALARM\":false,\"android.permission.SET_ALARM\":false},"
                + "\"permission\":false,\"handler\":true,\"showAlarms\":false,\"clockPkg\":\"" + CLOCK_PKG + "\","
                + "\"canAuto\":false,\"sdk\":" + Build.VERSION.SDK_INT + "}",
                call("available", "{}").getJSONObject("data").toString());
    }

    @Test public void availableCanAutoWithPermissionGranted() throws Exception {
        installClock(AlarmClock.ACTION_SET_ALARM);
        shadowOf(activity.getApplication()).grantPermissions("com.android.alarm.permission.SET_ALARM");
        JSONObject data = call("available", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("permission"));
        assertTrue(data.getBoolean("canAuto"));
    }

    @Test public void setLaunchesClockAndConfirmsResult() throws Exception {
        long at = nextAlarmAt(7, 30);
        assertEquals("{\"ok\":true,\"resultCode\":-1,\"matched\":true,\"nextAt\":" + at + ",\"nextHm\":\"07:30\",\"reason\":\"ok\"}",
                setAlarm("{\"hour\":7,\"minute\":30,\"message\":\"进货\"}", Activity.RESULT_OK));
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarmIntent.getAction());
        assertEquals(7, alarmIntent.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarmIntent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("进货", alarmIntent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(alarmIntent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
    }

    @Test public void setWithoutResultOkFallsBackToNextAlarm() throws Exception {
        long at = nextAlarmAt(7, 30);
        // Without RESULT_OK, a device next alarm at the requested 07:30 counts as confirmation,
        // giving reason ok-by-nextalarm.
        assertEquals("{\"ok\":true,\"resultCode\":0,\"matched\":true,\"nextAt\":" + at + ",\"nextHm\":\"07:30\",\"reason\":\"ok-by-nextalarm\"}",
                setAlarm("{\"hour\":7,\"minute\":30}", Activity.RESULT_CANCELED));
    }

    @Test public void setUnconfirmedWhenNeitherResultNorNextAlarm() throws Exception {
        long at = nextAlarmAt(8, 5);
        // The next alarm is 08:05 while 07:30 was asked, so nothing confirms the set: ok and
        // matched are false, yet nextAt and nextHm still report 08:05.
        assertEquals("{\"ok\":false,\"resultCode\":0,\"matched\":false,\"nextAt\":" + at + ",\"nextHm\":\"08:05\",\"reason\":\"unconfirmed\"}",
                setAlarm("{\"hour\":7,\"minute\":30}", Activity.RESULT_CANCELED));
    }

    @Test public void setRejectsMissingOrIllegalTime() throws Exception {
        JSONObject missing = call("set", "{\"hour\":7}");
        assertFalse(missing.getBoolean("success"));
        // Missing fields and an hour of 24 are rejected as call errors, not as data with ok false.
        assertEquals("hour/minute 必填", missing.getJSONObject("error").getString("message"));

        JSONObject illegal = call("set", "{\"hour\":24,\"minute\":0}");
        assertFalse(illegal.getBoolean("success"));
        assertEquals("时刻非法：24:0", illegal.getJSONObject("error").getString("message"));
    }

    @Test public void setWithoutClockAppAnswersNohandler() throws Exception {
        // No clock app is registered, so the plugin answers with reason nohandler instead of
        // launching.
        shadowOf(activity.getApplication()).checkActivities(true);
        JSONObject data = call("set", "{\"hour\":7,\"minute\":30}").getJSONObject("data");
        assertFalse(data.getBoolean("ok"));
        assertEquals("nohandler", data.getString("reason"));
    }

    @Test public void openClockShowsAlarms() throws Exception {
        installClock(AlarmClock.ACTION_SHOW_ALARMS, AlarmClock.ACTION_SET_ALARM);
        JSONObject data = call("openClock", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertEquals("showAlarms", data.getString("via"));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void openClockFallsBackToSetAlarm() throws Exception {
        // Without a show-alarms handler, openClock falls back to the set-alarm action and reports
        // via setAlarm.
        installClock(AlarmClock.ACTION_SET_ALARM);
        JSONObject data = call("openClock", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertEquals("setAlarm", data.getString("via"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
