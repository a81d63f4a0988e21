/*
 * Shared helpers of the call blocker: the settings' storage, the pending call and the listener's
 * number cache, the block alert and notifications, the call-log clean request, and the fallback's
 * block (proceedBlock), which ends the ringing call and records it as screening does.
 */
package blocking;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.Toast;

import com.cysalor.falcon.service.CallBlockerService;
import com.cysalor.falcon.service.CallLogCleanService;

import g0.k_2;

/**
 * 拦截辅助方法。
 */
public class CallBlockHelper {

    /**
     * One channel id for every notification posted here. postNotification creates the channel the
     * first time it is missing.
     */
    private static final String CHANNEL_ID = "block_notice";
    /**
     * A fixed id, so a newer permission notice replaces the one already shown instead of adding
     * another.
     */
    private static final int PERMISSION_NOTICE_ID = 1004;

    /** 监听缓存：最近一次从通话状态监听得到的号码及时间 */
    public static volatile String lastHeardNumber;
    /**
     * Written by CallStateSupplement.handleState whenever the listener reports a number, and reset
     * by clearCache. Volatile, so a write from one thread is visible to reads on other threads.
     */
    public static volatile long lastHeardTime;
    /** 筛查开始时记录的待处理来电 */
    private static volatile String pendingNumber;
    /**
     * Set by recordCallStart and reset by clearPending. Neither method uses its context argument.
     */
    private static volatile long pendingTime;

    /** 设备加密存储，首次解锁前也能读取设置。 */
    public static Context prefsContext(Context context) {
        // Device-protected storage can be read before the first unlock after boot. Every shown
        // reader of "protection" or "blocklist" goes through here, so settings stay readable for
        // calls that arrive then.
        return context.createDeviceProtectedStorageContext();
    }

    public static void recordCallStart(Context context, String number) {
        pendingNumber = number;
        pendingTime = System.currentTimeMillis();
    }

    public static void clearPending(Context context) {
        pendingNumber = null;
        pendingTime = 0L;
    }

    public static void clearCache(Context context) {
        lastHeardNumber = null;
        lastHeardTime = 0L;
    }

    public static boolean isLogEnabled(Context context) {
        // Logging defaults to on: while no "log_enabled" key has been saved, this returns true.
        return prefsContext(context).getSharedPreferences("protection", Context.MODE_PRIVATE)
                .getBoolean("log_enabled", true);
    }

    public static void showBlockAlert(Context context, String number, String reason) {
        // A Toast needs a Looper thread. Posting to the main looper lets screening and worker
        // threads call this directly.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
                "已拦截来电 " + number + "（" + reason + "）", Toast.LENGTH_LONG).show());
    }

    public static void showBlockNotification(Context context, String number, String reason, int id) {
        // The caller's id decides replacement: posting again with the same id replaces the earlier
        // notification.
        postNotification(context, id, "已拦截来电", number + "（" + reason + "）");
    }

    public static void sendPermissionRevokedNotice(Context context) {
        postNotification(context, PERMISSION_NOTICE_ID, "通话记录权限已被收回",
                "请重新授予通话记录读写权限，以便拦截后清理通话记录");
    }

    private static void postNotification(Context context, int id, String title, String text) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Checked on every post, so a channel the user deleted is recreated before the next
        // notification.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "拦截提醒", NotificationManager.IMPORTANCE_DEFAULT));
        }
        k_2 builder = new k_2(context, CHANNEL_ID);
        builder.lI = k_2.l(title);
        builder.I1 = k_2.l(text);
        builder.I0l.icon = android.R.drawable.ic_menu_call;
        nm.notify(id, builder.I());
    }

    public static void scheduleCallLogClean(Context context, String number, long time,
                                            DecisionLog log) {
        // A background start on Android 8 and later must use startForegroundService. The trace id
        // travels with the request so the clean step logs into the same call trace.
        context.startForegroundService(new Intent(context, CallLogCleanService.class)
                .putExtra("number", number)
                .putExtra("block_time", time)
                .putExtra("decision_trace_id", log.traceId));
    }

    /** 兜底拦截：按与筛查相同的规则决策，拦截时挂断并记录。 */
    public static void proceedBlock(Context context, String number, DecisionLog log) {
        // The fallback uses the same rule as screening, so it blocks exactly the numbers screening
        // would block.
        ScreeningDecision decision = ScreeningDecision.decide(context, number);
        log.record("fallback_decision", "block", decision.block, "reason", decision.reason);
        if (!decision.block) {
            return;
        }
        try {
            // endCall needs the ANSWER_PHONE_CALLS permission. Without it a SecurityException is
            // thrown, logged below, and the block is not recorded.
            boolean ended = context.getSystemService(TelecomManager.class).endCall();
            // An ended value of false is only logged; the block is still recorded.
            log.record("fallback_end_call", "ended", ended);
        } catch (SecurityException e) {
            log.fail("fallback_end_call_denied", e);
            return;
        }
        CallBlockerService.recordBlock(context, number, decision, log);
    }
}
