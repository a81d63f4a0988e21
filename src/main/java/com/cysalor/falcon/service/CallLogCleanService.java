/*
 * Runs as a foreground service where it can, collecting call-log cleaning requests into a shared
 * list that a "CallLogCleanWorker" thread drains. onCreate builds the notification channel and
 * tries to go foreground, remembering whether that worked. onStartCommand turns each intent into a
 * CallLogCleanRequest with a resumed or new DecisionLog, then starts a worker only if none is
 * alive.
 */
package com.cysalor.falcon.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.activity.d_2;
import androidx.lifecycle.f0_2;

import blocking.DecisionLog;
import blocking.DecisionLogFactory;

import task.CallLogCleanRequest;

import g0.k_2;

import java.util.ArrayList;

import r8.l_2;

/**
 * 通话记录清理服务。
 * <p>
 * 接收清理请求（号码、拦截时间、决策追踪 ID）放入队列，由 "CallLogCleanWorker" 线程处理。
 * 前台化失败时仍以后台方式尽力清理。
 */
public class CallLogCleanService extends Service {

    private static final String CHANNEL_ID = "calllog_clean";
    /**
     * This list is shared between onStartCommand and the worker thread, so every access here
     * synchronizes on the list itself.
     */
    public final ArrayList<CallLogCleanRequest> pendingRequests =
            new ArrayList<>();
    public Thread workerThread;
    public boolean foregroundStarted;
    public Exception foregroundError;

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once; later creations of the service reuse it.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "通话记录清理", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("拦截后自动清理系统通话记录");
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        // 前台服务通知：低优先级
        k_2 builder = new k_2(this, CHANNEL_ID);
        builder.lI = k_2.l("\u730e\u9e70\u62e6\u622a");
        builder.I1 = k_2.l("\u6b63\u5728\u6e05\u7406\u901a\u8bdd\u8bb0\u5f55");
        builder.I0l.icon = android.R.drawable.ic_menu_call;
        builder.II = Notification.PRIORITY_LOW;
        builder.O(Notification.FLAG_ONGOING_EVENT);
        Notification notification = builder.I();
        try {
            // 前台化失败时不停止服务，转为后台尽力清理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (l_2.lI0(this, Manifest.permission.MANAGE_OWN_CALLS)
                        == PackageManager.PERMISSION_GRANTED) {
                    f0_2.lI0(this, notification);
                } else {
                    f0_2.lO0(this, notification);
                }
            } else {
                startForeground(1002, notification);
            }
            // foregroundStarted and foregroundError are kept so each later request can write them
            // into its trace.
            foregroundStarted = true;
        } catch (Exception e) {
            foregroundError = e;
            Log.w("CallLogCleanService",
                    "前台化失败，转为后台尽力清理: " + e);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String number = intent.getStringExtra("number");
            // A missing block_time falls back to the moment the request is handled.
            long blockTime = intent.getLongExtra(
                    "block_time", System.currentTimeMillis());
            // An empty or missing number queues nothing; the service is still not restarted by the
            // system.
            if (number == null || number.isEmpty()) {
                return START_NOT_STICKY;
            }
            String traceId = intent.getStringExtra(
                    "decision_trace_id");
            DecisionLog traceLog;
            // A request carrying decision_trace_id continues that trace under the same id, marked
            // as resumed from "clean"; otherwise a new trace is started.
            if (traceId == null) {
                traceLog = DecisionLogFactory.create(this, number, "clean");
            } else {
                traceLog = new DecisionLog(this, number, traceId);
                traceLog.record("resume", "source", "clean");
            }
            traceLog.record("clean_service_started",
                    "foreground", foregroundStarted);
            if (foregroundError != null) {
                traceLog.fail("clean_foreground_error", foregroundError);
            }
            synchronized (pendingRequests) {
                pendingRequests.add(new CallLogCleanRequest(
                        blockTime, traceLog, number));
            }
            synchronized (pendingRequests) {
                // 工作线程未运行时启动新的清理线程
                if (workerThread == null || !workerThread.isAlive()) {
                    workerThread = new Thread(new d_2(12, this), "CallLogCleanWorker");
                    workerThread.start();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
