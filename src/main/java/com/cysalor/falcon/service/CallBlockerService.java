/*
 * Screens incoming calls before they ring. Outgoing calls, calls before privacy consent and calls
 * while protection is inactive are let through at once. Otherwise onScreenCall captures the
 * protection generation, registers a CallStateSupplement as the single current call-state watcher
 * and queues a ScreeningTask on a single-thread executor. applyDecision re-checks that generation
 * before it responds, then records the response in static fields. FallbackBlockService reads those
 * fields through isRecentlyBlocked so it does not handle the same call twice.
 */
package com.cysalor.falcon.service;

import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import blocking.CallBlockHelper;
import blocking.CallStateSupplement;
import blocking.DecisionLog;
import blocking.DecisionLogFactory;
import blocking.NumberNormalizer;
import blocking.PhoneStateMonitor;
import blocking.ProtectionGuard;
import blocking.ScreeningDecision;
import blocking.ScreeningWarmup;

import com.cysalor.falcon.model.BlockLog;

import task.ScreeningTask;

import util.PermissionChecker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 来电拦截服务。
 * <p>
 * 使用 {@link CallScreeningService} 在来电响铃前筛查：保护未生效时直接放行，
 * 否则把筛查交给单线程池执行，并按筛查决策响应系统、记录拦截、清理通话记录。
 */
public class CallBlockerService extends CallScreeningService {

    /** 去重：最近一次筛查响应的号码及时间 */
    public static volatile String lastBlockedNumber;
    public static volatile long lastBlockTime;
    /**
     * isRecentlyBlocked compares with ">", so a response exactly 6000 ms old still counts as
     * recent, while one 6001 ms old does not.
     */
    private static final long BLOCK_DEDUP_MS = 6000; // 6秒窗口

    /** 来电筛查串行化线程池：所有筛查任务在单线程中排队执行。 */
    public final ExecutorService screeningExecutor =
            Executors.newSingleThreadExecutor();

    @Override
    public final void onDestroy() {
        screeningExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Every path must end in exactly one respondToCall; the early exits respond with an empty
     * CallResponse, which allows the call.
     */
    @Override
    public final void onScreenCall(Call.Details details) {
        Log.i("CallBlockerService", "onScreenCall 被调用, PID=" + android.os.Process.myPid());
        // 只处理来电方向
        if (details.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            Log.i("CallBlockerService", "非来电方向，直接放行");
            respondToCall(details, new CallResponse.Builder().build());
            return;
        }

        // 隐私协议未同意时直接放行，不读取来电号码
        if (!new ProtectionGuard(this, Context.MODE_PRIVATE).isEnabled("privacy_agreed")) {
            CallStateSupplement.noteSkip("privacy_not_agreed");
            Log.i("CallBlockerService", "未同意隐私政策，跳过来电处理，直接放行");
            respondToCall(details, new CallResponse.Builder().build());
            return;
        }

        ProtectionGuard protectionGuard = new ProtectionGuard(this, Context.MODE_PRIVATE);
        // The generation is captured here and passed on, so later steps can detect that protection
        // was changed or switched off while screening was still running.
        long protectionGeneration = protectionGuard.currentGeneration();
        if (!protectionGuard.isValid(protectionGeneration)) {
            CallStateSupplement.noteSkip("protection_inactive");
            respondToCall(details, new CallResponse.Builder().build());
            return;
        }

        // 提取来电号码
        Uri handle = details.getHandle();
        // A call without a handle is screened with an empty string as its number rather than null.
        String incomingNumber = handle != null ? handle.getSchemeSpecificPart() : "";

        CallBlockHelper.recordCallStart(this, incomingNumber);
        DecisionLog traceLog = DecisionLogFactory.create(this, incomingNumber, "screening");
        PhoneAccountHandle phoneAccountHandle = details.getAccountHandle();

        // 注册通话状态补充监听，替换上一次来电的监听
        CallStateSupplement supplement = new CallStateSupplement(this, incomingNumber, traceLog);
        // Swapping under LOCK marks the previous supplement with "new_screening_call" before
        // replacing it, so at most one supplement is current at a time.
        synchronized (CallStateSupplement.LOCK) {
            CallStateSupplement current = CallStateSupplement.current;
            if (current != null) {
                current.mark("new_screening_call");
            }
            CallStateSupplement.current = supplement;
        }
        traceLog.record("supplement_registered", "generation", supplement.generation);
        // Each supplement gets a 30-second timeout posted on the main handler, whether or not a
        // listener is later attached.
        CallStateSupplement.mainHandler.postDelayed(supplement.timeoutRunnable, 30000);
        try {
            TelephonyManager telephonyManager = (TelephonyManager) supplement.context.getSystemService(Context.TELEPHONY_SERVICE);
            supplement.telephonyManager = telephonyManager;
            if (telephonyManager == null) {
                supplement.decisionLog.record("supplement_monitor_degraded", "reason", "phone_state_unavailable");
            } else {
                try {
                    // With no account handle, or if the mapping throws, accountTelephony stays
                    // null and monitoring falls back to the "global_poll" mode recorded below.
                    supplement.accountTelephony = phoneAccountHandle == null ? null
                            : telephonyManager.createForPhoneAccountHandle(phoneAccountHandle);
                } catch (Exception e) {
                    supplement.decisionLog.fail(
                            "supplement_account_mapping_error", e);
                }
                supplement.decisionLog.record(
                        "supplement_phone_account",
                        "accountPresent", phoneAccountHandle != null,
                        "mapped", supplement.accountTelephony != null,
                        "phoneCount", supplement.telephonyManager.getPhoneCount(),
                        "mode", supplement.accountTelephony != null
                                ? "subscription_listener" : "global_poll");
                supplement.lastState = supplement.telephonyManager.getCallState();
                // The initial state counts as reliable only when the device reports
                // CALL_STATE_IDLE; any other reading is recorded as unreliable.
                supplement.stateReliable = supplement.lastState == TelephonyManager.CALL_STATE_IDLE;
                supplement.decisionLog.record("supplement_initial_state",
                        "state", supplement.lastState, "reliable", supplement.stateReliable);
                // The initial state is fed through handleState before any listener exists, and
                // that call can already make the supplement inactive, which skips registration.
                supplement.handleState(supplement.lastState, null);
                if (supplement.isActive()) {
                    // 只有按账户映射出 TelephonyManager 时才注册状态监听
                    if (supplement.accountTelephony != null) {
                        supplement.phoneStateListener = new PhoneStateMonitor(supplement);
                        supplement.accountTelephony.listen(supplement.phoneStateListener,
                                PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }
            }
        } catch (Exception e) {
            // If setup throws after a listener was registered, it is unregistered with LISTEN_NONE
            // and cleared, so the finally block below sees no listener.
            supplement.decisionLog.fail("supplement_listener_error", e);
            if (supplement.accountTelephony != null && supplement.phoneStateListener != null) {
                try { supplement.accountTelephony.listen(supplement.phoneStateListener, PhoneStateListener.LISTEN_NONE); }
                catch (Exception ignored) {}
            }
            supplement.phoneStateListener = null;
            supplement.decisionLog.record("supplement_monitor_degraded", "reason", "listener_unavailable");
        } finally {
            // An active supplement that has a TelephonyManager but no listener (global poll, or a
            // failed registration) gets its cleanupRunnable posted to the main handler.
            if (supplement.isActive()
                    && supplement.telephonyManager != null
                    && supplement.phoneStateListener == null) {
                CallStateSupplement.mainHandler.post(supplement.cleanupRunnable);
            }
        }

        Log.i("CallBlockerService", "来电号码=" + incomingNumber + "，准备进入 executor");
        ScreeningWarmup.warmUp(this);
        // Screening runs on the executor, so onScreenCall returns without waiting; the task gets
        // the same generation and supplement built above.
        screeningExecutor.execute(new ScreeningTask(this, incomingNumber, traceLog,
                protectionGuard, protectionGeneration, supplement, details));
    }

    /**
     * 判断同一号码是否在去重窗口内已被筛查响应过（静态字段，不同实例共享）。
     */
    public static boolean isRecentlyBlocked(String number) {
        // The window only applies once some call has been responded to; the time is checked before
        // the numbers are normalized and compared.
        String prev = lastBlockedNumber;
        if (prev == null) return false;
        // Example: lastBlockTime 10000 and now 16001 gives 6001 > 6000, so the call is not treated
        // as recently blocked.
        if (System.currentTimeMillis() - lastBlockTime > BLOCK_DEDUP_MS) return false;
        return NumberNormalizer.normalize(prev).equals(NumberNormalizer.normalize(number));
    }

    /**
     * 应用筛查决策并响应系统；拦截时记录日志或发送通知，并按设置清理通话记录。
     */
    public final void applyDecision(Call.Details details, String incomingNumber,
                               ScreeningDecision decision, DecisionLog traceLog,
                               long protectionGeneration) {
        // The generation passed in is checked again, because protection may have changed between
        // screening and this call; if it has, the call is allowed.
        ProtectionGuard protectionGuard = new ProtectionGuard(this, Context.MODE_PRIVATE);
        if (!protectionGuard.isValid(protectionGeneration)) {
            respondToCall(details, new CallResponse.Builder().build());
            traceLog.record("screening_responded", "block", false, "reason", "protection_changed");
            return;
        }
        traceLog.record("final_decision", "block", decision.block, "reason", decision.reason);

        // === 构建系统响应 ===
        CallResponse.Builder responseBuilder = new CallResponse.Builder();
        // Blocking sets disallow, reject and skip-notification together; an allowed call gets a
        // builder with no flags.
        if (decision.block) {
            responseBuilder.setDisallowCall(true);
            responseBuilder.setRejectCall(true);
            responseBuilder.setSkipNotification(true);
        }

        traceLog.record("screening_respond_requested", "block", decision.block);
        // runIfValid reports whether the response ran under a still-valid generation; when it did
        // not, the call is answered with a plain allow response instead.
        boolean responded = protectionGuard.runIfValid(() -> {
            respondToCall(details, responseBuilder.build());
        }, protectionGeneration);
        if (!responded) {
            respondToCall(details, new CallResponse.Builder().build());
            traceLog.record("screening_responded", "block", false, "reason", "protection_changed");
            return;
        }
        traceLog.record("screening_responded", "block", decision.block);

        // === 写入去重窗口 + 记录拦截 ===
        lastBlockedNumber = incomingNumber;
        lastBlockTime = System.currentTimeMillis();
        recordBlock(this, incomingNumber, decision, traceLog);
    }

    /**
     * 记录拦截：写日志并提示或仅发送通知，并按设置清理通话记录；兜底拦截挂断后同样调用。
     */
    public static void recordBlock(Context context, String incomingNumber,
                                   ScreeningDecision decision, DecisionLog traceLog) {
        if (decision.block) {
            // 日志开关打开时写拦截日志并弹出提示，关闭时仅发送通知
            if (CallBlockHelper.isLogEnabled(context)) {
                // An empty or null number is shown as "未知号码" in the log entry, alert or
                // notification.
                String number = (incomingNumber != null && !incomingNumber.isEmpty())
                        ? incomingNumber : "未知号码";

                // 写入拦截日志
                BlockLog blockLog = new BlockLog(number, decision.reason,
                        System.currentTimeMillis(), "");
                new androidx.emoji2.text.s_2(context, 5).OO(blockLog);

                // 弹出拦截提示
                CallBlockHelper.showBlockAlert(context, number, decision.reason);
            } else {
                // 日志关闭：仅发送通知，不写拦截日志/弹窗
                String number = (incomingNumber != null && !incomingNumber.isEmpty())
                        ? incomingNumber : "未知号码";
                CallBlockHelper.showBlockNotification(context, number, decision.reason, 0);
            }
            Log.i("CallBlockerService", "已拦截来电: " + incomingNumber + " 原因: " + decision.reason);

            // 清理通话记录
            if (CallBlockHelper.isLogEnabled(context)
                    && new ProtectionGuard(context, Context.MODE_PRIVATE).isEnabled("clean_call_log")) {
                boolean hasReadPerm = PermissionChecker.hasPermission(context,
                        android.Manifest.permission.READ_CALL_LOG);
                boolean hasWritePerm = PermissionChecker.hasPermission(context,
                        android.Manifest.permission.WRITE_CALL_LOG);
                // Both read and write call-log permissions are required; if either is missing, the
                // trace is marked and a permission-revoked notice is sent instead of cleaning.
                if (hasReadPerm && hasWritePerm) {
                    traceLog.record("clean_requested");
                    CallBlockHelper.scheduleCallLogClean(context, incomingNumber, System.currentTimeMillis(),
                            traceLog);
                } else {
                    traceLog.mark("clean_permission_denied");
                    Log.w("CallBlockerService", "通话记录读/写权限被回收，发送提醒通知");
                    CallBlockHelper.sendPermissionRevokedNotice(context);
                }
            }
        }
    }
}
