/*
 * Watches the call state of one screened call, so that a call still ringing after screening reaches
 * FallbackBlockService. Only one supplement is current at a time; mark() ends it once, whatever the
 * reason (timeout, allowed by screening, off-hook, ringing, an unreliable start, a newer call).
 */
package blocking;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cysalor.falcon.service.FallbackBlockService;

/**
 * 来电状态补充监听。
 */
@SuppressWarnings("deprecation")
public class CallStateSupplement {

    public static final Object LOCK = new Object();
    public static CallStateSupplement current;
    /**
     * Both runnables run on the main thread. mark removes them from this same handler, so no poll
     * or timeout fires after it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final Context context;
    public final String number;
    public final DecisionLog decisionLog;
    /**
     * Captured when the supplement is built and sent with the fallback intent. The later step can
     * then check whether protection changed in between.
     */
    public final long generation;
    public TelephonyManager telephonyManager;
    /**
     * mark unregisters the listener from accountTelephony, while cleanupRunnable polls
     * telephonyManager. Both fields are assigned outside this class.
     */
    public TelephonyManager accountTelephony;
    public PhoneStateListener phoneStateListener;
    public int lastState;
    /**
     * While this is false, the first state that arrives ends the supplement, even RINGING, and no
     * fallback starts.
     */
    public boolean stateReliable;
    private boolean active = true;

    public final Runnable timeoutRunnable = () -> mark("timeout");
    /**
     * Polls the call state every 500 ms while active. It passes a null number, so a poll never
     * overwrites the listener's number cache. It reschedules itself only if handleState left the
     * supplement active.
     */
    public final Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive()) {
                handleState(telephonyManager.getCallState(), null);
                if (isActive()) {
                    mainHandler.postDelayed(this, 500);
                }
            }
        }
    };

    public CallStateSupplement(Context context, String number, DecisionLog decisionLog) {
        this.context = context;
        this.number = number;
        this.decisionLog = decisionLog;
        this.generation = new ProtectionGuard(context, Context.MODE_PRIVATE).currentGeneration();
    }

    public static void noteSkip(String reason) {
        Log.i("CallStateSupplement", "screening skipped: " + reason);
    }

    public synchronized boolean isActive() {
        return active;
    }

    /** 结束监听（只生效一次）：记录原因，移除回调，注销状态监听。 */
    public void mark(String reason) {
        // Only the test-and-clear runs under the lock. When two threads call mark at once, only
        // the first one logs, removes the callbacks and unregisters.
        synchronized (this) {
            if (!active) {
                return;
            }
            active = false;
        }
        decisionLog.record("supplement_marked", "reason", reason);
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(cleanupRunnable);
        // Skipped when no listener was ever registered; only the callbacks are removed then.
        if (accountTelephony != null && phoneStateListener != null) {
            accountTelephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public void handleState(int state, String incomingNumber) {
        if (!isActive()) {
            return;
        }
        // Only non-empty numbers update the cache, so null values from polls keep the last number
        // heard.
        if (!TextUtils.isEmpty(incomingNumber)) {
            CallBlockHelper.lastHeardNumber = incomingNumber;
            CallBlockHelper.lastHeardTime = System.currentTimeMillis();
        }
        lastState = state;
        // Reliability is checked before the state, so an unreliable start never reaches the
        // RINGING branch. IDLE matches no branch: the supplement stays active until the timeout or
        // a later state.
        if (!stateReliable) {
            mark("state_unreliable");
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            mark("offhook");
        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            // 仍在响铃：筛查可能被系统跳过，交给兜底拦截服务
            context.startForegroundService(new Intent(context, FallbackBlockService.class)
                    .putExtra("number", number)
                    .putExtra("decision_trace_id", decisionLog.traceId)
                    .putExtra("protection_generation", generation));
            // Marking right after the start means the fallback is started at most once. Polls or
            // callbacks after this return at the isActive check.
            mark("ringing");
        }
    }
}
