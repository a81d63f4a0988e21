/*
 * A Runnable whose int picks the task. 12 is CallLogCleanService's worker: it takes the queued
 * requests until none is left, then stops the service. Android writes a rejected call's entry a
 * moment after the call ends, so a clean that finds nothing tries again a few times.
 */
package androidx.activity;

import android.provider.CallLog;

import com.cysalor.falcon.service.CallLogCleanService;

import task.CallLogCleanRequest;

public class d_2 implements Runnable {

    private static final int CLEAN_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MS = 1000L;
    /** 拦截时间之前多早的记录也算作这次来电 */
    private static final long BEFORE_BLOCK_MS = 10_000L;

    private final int task;
    private final Object target;

    public d_2(int task, Object target) {
        this.task = task;
        this.target = target;
    }

    @Override
    public void run() {
        if (task == 12) {
            drainCleanRequests((CallLogCleanService) target);
        }
    }

    private static void drainCleanRequests(CallLogCleanService service) {
        while (true) {
            CallLogCleanRequest request;
            synchronized (service.pendingRequests) {
                if (service.pendingRequests.isEmpty()) {
                    // A start that queues after this point finds no live worker and starts one.
                    service.workerThread = null;
                    service.stopSelf();
                    return;
                }
                request = service.pendingRequests.remove(0);
            }
            clean(service, request);
        }
    }

    private static void clean(CallLogCleanService service, CallLogCleanRequest request) {
        String[] args = {request.number, String.valueOf(request.blockTime - BEFORE_BLOCK_MS)};
        for (int attempt = 1; attempt <= CLEAN_ATTEMPTS; attempt++) {
            try {
                int deleted = service.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                        CallLog.Calls.NUMBER + "=? AND " + CallLog.Calls.DATE + ">=?", args);
                if (deleted > 0) {
                    request.traceLog.record("clean_deleted", "count", deleted, "attempt", attempt);
                    return;
                }
            } catch (Exception e) {
                request.traceLog.fail("clean_error", e);
                return;
            }
            if (attempt == CLEAN_ATTEMPTS) {
                break;
            }
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        request.traceLog.record("clean_not_found", "attempts", CLEAN_ATTEMPTS);
    }
}
