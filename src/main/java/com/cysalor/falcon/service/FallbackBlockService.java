/*
 * A fallback blocker used when the screening service may have been skipped. onStartCommand goes
 * foreground where possible and starts a "FallbackBlockWorker" thread carrying the number, trace
 * and protection generation. runFallback first polls for a number for about 2.6 seconds. After
 * that it checks the dedup window, the ringing state and protection validity, resolves a number
 * from the broadcast, the listener cache or the call log, and finally calls
 * CallBlockHelper.proceedBlock.
 */
package com.cysalor.falcon.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.f0_2;

import blocking.CallBlockHelper;
import blocking.DecisionLog;
import blocking.DecisionLogFactory;
import blocking.ProtectionGuard;

import task.FallbackWorker;

import g0.k_2;

import util.PermissionChecker;

import r8.l_2;

/**
 * 来电兜底拦截服务。
 * <p>
 * 在专属 worker 线程中取得来电号码并执行拦截，号码来源依次为：
 * 广播 extra 号码 → 监听缓存号码 → 30 秒内最近一条通话记录。
 */
public class FallbackBlockService extends Service {

    public static final int DEFAULT_FLAGS = 0;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same channel-then-foreground pattern as the clean service, but on channel
        // "fallback_block" with notification id 1003 on older versions.
        if (nm != null && nm.getNotificationChannel("fallback_block") == null) {
            NotificationChannel channel = new NotificationChannel(
                    "fallback_block", "来电兜底拦截", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("系统跳过拦截服务时的兜底处理");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        k_2 builder = new k_2(this, "fallback_block");
        builder.lI = k_2.l("\u730e\u9e70\u62e6\u622a");
        builder.I1 = k_2.l("\u6b63\u5728\u5904\u7406\u6765\u7535");
        builder.I0l.icon = android.R.drawable.ic_menu_call;
        builder.II = Notification.PRIORITY_LOW;
        builder.O(Notification.FLAG_ONGOING_EVENT);
        Notification notification = builder.I();
        try {
            // 前台化失败时不停止服务，转为后台尽力处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (l_2.lI0(this, Manifest.permission.MANAGE_OWN_CALLS)
                        == PackageManager.PERMISSION_GRANTED) {
                    f0_2.O0l(this, notification);
                } else {
                    f0_2.a(this, notification);
                }
            } else {
                startForeground(1003, notification);
            }
        } catch (Exception e) {
            Log.w("FallbackBlockService", "前台化失败，转为后台尽力处理: " + e);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent still starts a worker, with a null number and generation -1.
        String number = intent != null ? intent.getStringExtra("number") : null;
        String traceId = intent != null
                ? intent.getStringExtra("decision_trace_id")
                : null;
        DecisionLog traceLog;
        if (traceId == null) {
            traceLog = DecisionLogFactory.create(this, number, "fallback");
        } else {
            traceLog = new DecisionLog(this, number, traceId);
            traceLog.record("resume", "source", "fallback");
        }
        long protectionGeneration = intent == null ? -1L
                : intent.getLongExtra("protection_generation", -1L);
        // Every start command spawns its own worker thread; nothing here stops two workers from
        // running for overlapping starts.
        new Thread(new FallbackWorker(this, number, traceLog, protectionGeneration),
                "FallbackBlockWorker").start();
        return START_NOT_STICKY;
    }

    /**
     * 兜底处理：先在 2.6 秒内轮询广播号码或 3 秒内的监听缓存；取不到时确认仍在响铃，
     * 再依次使用广播号码、30 秒内的监听缓存、最近通话记录，取得号码后执行拦截。
     */
    public final void runFallback(long protectionGeneration, DecisionLog traceLog, String broadcastNumber) {
        ProtectionGuard protectionGuard = new ProtectionGuard(this, Context.MODE_PRIVATE);
        // An invalid generation stops before anything is cleared; the pending state and cache are
        // then cleared under the CallBlockHelper class lock.
        if (!protectionGuard.isValid(protectionGeneration)) return;
        synchronized (CallBlockHelper.class) {
            CallBlockHelper.clearPending(this);
            CallBlockHelper.clearCache(this);
        }
        // The loop polls every 100 ms until the deadline, about 26 rounds. A non-empty
        // broadcastNumber is taken on the first round, so waiting only happens when the cache must
        // fill.
        long bridgeDeadline = System.currentTimeMillis() + 2600L;
        while (System.currentTimeMillis() < bridgeDeadline) {
            if (!protectionGuard.isValid(protectionGeneration)) return;
            String snapshot;
            if (!TextUtils.isEmpty(broadcastNumber)) {
                snapshot = broadcastNumber;
            } else if (CallBlockHelper.lastHeardNumber != null
                    && System.currentTimeMillis() - CallBlockHelper.lastHeardTime <= 3000L) {
                snapshot = CallBlockHelper.lastHeardNumber;
            } else {
                snapshot = null;
            }
            if (!TextUtils.isEmpty(snapshot)) {
                Log.i("FallbackBlockService", "快速通道获得号码：" + snapshot);
                traceLog.record("fallback_number_found",
                        "number", snapshot, "source", "broadcast_or_listener");
                if (CallBlockerService.isRecentlyBlocked(snapshot)) {
                    traceLog.record("fallback_skipped", "reason", "already_screened");
                } else {
                    TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A null TelephonyManager is treated as still ringing; a non-ringing state
                    // leaves the loop so the checks below record why the fallback stops.
                    if (telephonyManager != null
                            && telephonyManager.getCallState()
                            != TelephonyManager.CALL_STATE_RINGING) {
                        // 已不在响铃：转入下方的去重与通话状态复检
                        break;
                    }
                    if (protectionGuard.isValid(protectionGeneration)) {
                        CallBlockHelper.proceedBlock(this, snapshot, traceLog);
                    }
                }
                // Once a number was found and the call is still ringing, this round ends whether
                // it blocked, was deduplicated, or the generation had expired.
                return;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before giving up, so the thread's owner can still
                // see it.
                Thread.currentThread().interrupt();
                return;
            }
        }

        // 已被筛查服务处理过则本轮整体跳过，避免对同一来电重复拦截。
        if (CallBlockerService.isRecentlyBlocked(broadcastNumber)) {
            traceLog.record("fallback_skipped", "reason", "already_screened");
            return;
        }

        // 通话状态复检：已不在响铃则本轮收手。
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the state cannot be checked and resolution continues.
        if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            traceLog.record("fallback_skipped", "reason", "not_ringing");
            return;
        }
        if (!protectionGuard.isValid(protectionGeneration)) return;

        // 优先级 1：广播 extra 号码。
        // 优先级 2：监听缓存号码（30 秒内有效）。
        String incomingNumber;
        if (!TextUtils.isEmpty(broadcastNumber)) {
            incomingNumber = broadcastNumber;
        } else {
            // After the fast loop, a cached number stays usable for up to 30000 ms, ten times
            // longer than inside the loop.
            incomingNumber = CallBlockHelper.lastHeardNumber != null
                    && System.currentTimeMillis() - CallBlockHelper.lastHeardTime <= 30000L
                    ? CallBlockHelper.lastHeardNumber : null;
            if (!TextUtils.isEmpty(incomingNumber)) {
                Log.i("FallbackBlockService", "广播未携带号码，使用监听缓存：" + incomingNumber);
            } else {
                // 优先级 3：30 秒内最近一条通话记录。
                try {
                    // The query keeps only calls from the last 30 seconds and takes the newest
                    // one, the first row in date order (the provider rejects LIMIT in the sort).
                    long recentMillis = System.currentTimeMillis() - 30_000L;
                    try (Cursor cursor = getContentResolver().query(
                            CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER},
                            "date>=?",
                            new String[]{String.valueOf(recentMillis)},
                            "date DESC")) {
                        if (cursor != null && cursor.moveToFirst()) {
                            incomingNumber = cursor.getString(0);
                            Log.i("FallbackBlockService",
                                    "广播未携带号码，从通话记录找回：" + incomingNumber);
                        } else {
                            traceLog.record("fallback_call_log_empty",
                                    "nullCursor", cursor == null);
                        }
                    }
                } catch (Exception e) {
                    traceLog.fail("fallback_call_log_query_error", e);
                    Log.e("FallbackBlockService", "从通话记录找回号码失败", e);
                }
            }
        }

        // 实在取不到号码，做不了拦截，记录诊断信息并放弃。
        if (TextUtils.isEmpty(incomingNumber)) {
            Log.w("FallbackBlockService", "无法获取来电号码（广播/监听/通话记录均为空），放弃兜底拦截");
            traceLog.mark("fallback_number_unavailable");
            // 读通话记录权限被拒时发送权限提醒通知
            boolean permissionDeniedForCallLog =
                    PermissionChecker.isPermissionDenied(this, Manifest.permission.READ_CALL_LOG);
            traceLog.record("fallback_no_number",
                    "permissionDenied", permissionDeniedForCallLog);
            if (permissionDeniedForCallLog) {
                CallBlockHelper.sendPermissionRevokedNotice(this);
            }
            return;
        }
        traceLog.record("fallback_number_found",
                "number", incomingNumber, "source", "listener_or_call_log");
        if (CallBlockerService.isRecentlyBlocked(incomingNumber)) {
            traceLog.record("fallback_skipped", "reason", "already_screened");
            return;
        }
        // The generation is checked again right before blocking, because the call-log lookup may
        // have taken time.
        if (protectionGuard.isValid(protectionGeneration)) {
            CallBlockHelper.proceedBlock(this, incomingNumber, traceLog);
        }
    }
}
