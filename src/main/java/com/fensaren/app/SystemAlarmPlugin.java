/*
 * Lets the web layer ask the device's clock app to set or show alarms, reporting each outcome as a
 * plain object. available only inspects permissions and which activities can handle the alarm
 * intents. set validates the time, remembers it in reqHour and reqMinute, and launches the
 * set-alarm intent for a result; alarmResult later reads those fields to compare against the
 * system's next alarm. openClock tries three ways of opening the clock in turn. Outcomes are
 * resolved with ok false rather than rejected, except for invalid input to set.
 */
package com.fensaren.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Calendar;

/**
 * 通过 {@code AlarmClock.ACTION_SET_ALARM} 隐式 Intent 调起系统时钟 APP 设置闹钟。
 *
 * <p>返回后用 {@code AlarmManager.getNextAlarmClock()} 反查下一闹钟是否等于本次目标时刻，
 * 作为时钟 APP 未返回 RESULT_OK 时的补充确认。
 *
 * <p>JS 侧 {@code Capacitor.Plugins.SystemAlarm}。
 */
@CapacitorPlugin(name = "SystemAlarm")
public class SystemAlarmPlugin extends Plugin {
    private static final String TAG = "HSY-SYSALARM";

    // 本次请求的目标 HH:MM，回调时与下一闹钟比对
    private volatile int reqHour = -1;
    /**
     * Both fields hold only the latest request, with -1 meaning none yet; they are written in set
     * and read later in a main-looper task, hence volatile.
     */
    private volatile int reqMinute = -1;

    // 闹钟权限名，两个都查
    private static final String PERM_CLOCK = "com.android.alarm.permission.SET_ALARM";
    private static final String PERM_LEGACY = "android.permission.SET_ALARM";

    @PluginMethod
    public void available(PluginCall call) {
        JSObject out = new JSObject();
        // Each permission is reported separately under its own name, and either one alone is
        // enough for permission and canAuto.
        boolean clockGranted = granted(PERM_CLOCK);
        boolean legacyGranted = granted(PERM_LEGACY);
        String clockPkg = "";
        boolean canInvoke = false;
        try {
            // A non-null match means a SET_ALARM intent has a target; its package is returned as
            // clockPkg, which stays empty when nothing resolves.
            ResolveInfo ri = getContext().getPackageManager()
                    .resolveActivity(new Intent(AlarmClock.ACTION_SET_ALARM), 0);
            if (ri != null && ri.activityInfo != null) {
                clockPkg = ri.activityInfo.packageName;
                canInvoke = true;
            }
        } catch (Throwable t) { Log.w(TAG, "resolveActivity(SET_ALARM) failed", t); }
        // 是否有可处理 SHOW_ALARMS 的 Activity，仅作诊断返回
        boolean canShowAlarms = false;
        try {
            ResolveInfo sa = getContext().getPackageManager()
                    .resolveActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS), 0);
            canShowAlarms = (sa != null);
        } catch (Throwable t) { Log.w(TAG, "resolveActivity(SHOW_ALARMS) failed", t); }
        JSObject perms = new JSObject();
        perms.put(PERM_CLOCK, clockGranted);
        perms.put(PERM_LEGACY, legacyGranted);
        out.put("perms", perms);
        out.put("permission", clockGranted || legacyGranted); // 任一授予即视为有闹钟权限
        out.put("handler", canInvoke);   // 有可处理 SET_ALARM 的 APP
        out.put("showAlarms", canShowAlarms);
        out.put("clockPkg", clockPkg);
        out.put("canAuto", (clockGranted || legacyGranted) && canInvoke); // 有权限且能调起
        out.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(out);
    }

    private boolean granted(String perm) {
        try {
            // Checks this app's own grant; any exception counts as not granted.
            return getContext().checkSelfPermission(perm)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { Log.w(TAG, "checkSelfPermission(" + perm + ") failed", t); return false; }
    }

    @PluginMethod
    public void set(PluginCall call) {
        // getInt returns null when the key is missing, which the check below rejects.
        Integer hour = call.getInt("hour");
        Integer minute = call.getInt("minute");
        String message = call.getString("message", "生意帮待办");
        // skipUi defaults to true, asking the clock app to save the alarm without showing its own
        // screen.
        boolean skipUi = call.getBoolean("skipUi", Boolean.TRUE);

        if (hour == null || minute == null) {
            call.reject("hour/minute 必填");
            return;
        }
        // Range check on the 24-hour clock: 23:59 passes, while 24:00 or 7:60 is rejected with the
        // values in the message.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            call.reject("时刻非法：" + hour + ":" + minute);
            return;
        }

        // 记下本次目标时刻，回调时与下一闹钟比对
        reqHour = hour;
        // Stored before launching so the callback compares against this request; a later set call
        // overwrites it.
        reqMinute = minute;

        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_HOUR, hour.intValue());
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minute.intValue());
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, message == null ? "" : message);
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // The string must match the @ActivityCallback method name alarmResult, which Capacitor
            // calls with this same call when the clock app returns.
            startActivityForResult(call, intent, "alarmResult");
        } catch (ActivityNotFoundException anfe) {
            Log.w(TAG, "no SET_ALARM handler", anfe);
            // A missing clock app resolves rather than rejects, so the page reads ok false with
            // reason nohandler.
            resolveFail(call, "nohandler");
        } catch (Throwable t) {
            Log.e(TAG, "startActivityForResult(SET_ALARM) failed", t);
            resolveFail(call, "error");
        }
    }

    @ActivityCallback
    private void alarmResult(final PluginCall call, ActivityResult result) {
        // Without a call nothing can be resolved; otherwise the check below runs 700ms after the
        // result arrives, on the main looper.
        if (call == null) return;
        // 延迟 700ms 再查下一闹钟
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // A null result counts as RESULT_CANCELED, so success then depends only on the
                    // next-alarm match.
                    int code = (result == null) ? Activity.RESULT_CANCELED : result.getResultCode();
                    boolean resultOk = (code == Activity.RESULT_OK);

                    // 下一闹钟 == 本次目标 → matched
                    long nextAt = 0;
                    int nH = -1, nM = -1;
                    try {
                        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                        if (am != null) {
                            // getNextAlarmClock returns the soonest alarm-clock alarm on the
                            // device, so an alarm already set for the same time also counts as
                            // matched.
                            AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
                            if (info != null) {
                                nextAt = info.getTriggerTime();
                                Calendar c = Calendar.getInstance();
                                c.setTimeInMillis(nextAt);
                                // Converted in the default time zone and compared by hour and
                                // minute only: a trigger at 07:05 local time gives nH 7 and nM 5,
                                // matching a request of hour 7, minute 5 on any date.
                                nH = c.get(Calendar.HOUR_OF_DAY);
                                nM = c.get(Calendar.MINUTE);
                            }
                        }
                    } catch (Throwable t) { Log.w(TAG, "getNextAlarmClock failed", t); }
                    // With no next alarm, nH and nM stay -1 and cannot equal a request that passed
                    // validation in set.
                    boolean matched = (nH == reqHour && nM == reqMinute);

                    JSObject out = new JSObject();
                    out.put("ok", resultOk || matched); // RESULT_OK 或下一闹钟等于目标即算成功
                    out.put("resultCode", code);
                    out.put("matched", matched);        // 下一闹钟是否==本次目标
                    out.put("nextAt", nextAt);          // 下一闹钟触发时间戳 ms(0=无)
                    // pad turns 7 and 5 into 07:05; nextHm stays empty when there is no next
                    // alarm.
                    out.put("nextHm", nextAt > 0 ? (pad(nH) + ":" + pad(nM)) : "");
                    out.put("reason", resultOk ? "ok" : (matched ? "ok-by-nextalarm" : "unconfirmed"));
                    call.resolve(out);
                } catch (Throwable t) {
                    Log.e(TAG, "alarmResult failed", t);
                    resolveFail(call, "error");
                }
            }
        }, 700);
    }

    private static String pad(int v) { return (v < 10 ? "0" : "") + v; }

    /**
     * 打开系统时钟：先 SHOW_ALARMS；失败退 SET_ALARM 无参打开；再失败按 SET_ALARM 处理者包名用启动 Intent 打开。
     * 用 startActivity 立即返回，不等结果。
     */
    @PluginMethod
    public void openClock(PluginCall call) {
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("via", "");
        try {
            // Each attempt returns on success, so only the first one that starts an activity is
            // used and via names it.
            Intent show = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(show);
            out.put("ok", true); out.put("via", "showAlarms");
            call.resolve(out); return;
        } catch (Throwable t) { Log.w(TAG, "SHOW_ALARMS failed", t); }
        // 兜底：SET_ALARM 无参打开
        try {
            Intent set = new Intent(AlarmClock.ACTION_SET_ALARM);
            set.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(set);
            out.put("ok", true); out.put("via", "setAlarm");
            call.resolve(out); return;
        } catch (Throwable t) { Log.w(TAG, "SET_ALARM(open) failed", t); }
        // 再兜底：按 SET_ALARM 处理者包名启动时钟 APP
        try {
            // Resolves the set-alarm handler only to learn its package, then opens that app's
            // launcher activity.
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            ResolveInfo ri = getContext().getPackageManager().resolveActivity(intent, 0);
            String pkg = (ri != null && ri.activityInfo != null) ? ri.activityInfo.packageName : "";
            if (pkg.length() > 0) {
                Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(launch);
                    out.put("ok", true); out.put("via", "launcher:" + pkg);
                    call.resolve(out); return;
                }
            }
        } catch (Throwable t) { Log.w(TAG, "launcher fallback failed", t); }
        // Reached only when all three attempts fail, resolving the initial ok false with an empty
        // via.
        call.resolve(out);
    }

    /** 失败/未确认统一收口：resolve(ok=false)。 */
    private void resolveFail(PluginCall call, String reason) {
        // Resolves instead of rejecting, so the page checks ok and reason the same way as for a
        // confirmed result.
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("resultCode", -1);
        out.put("reason", reason);
        call.resolve(out);
    }
}
