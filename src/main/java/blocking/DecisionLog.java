/*
 * The decision trace of one call, written to the Android log under the tag "DecisionLog". Each line
 * carries the trace id, so the screening, fallback and clean steps of one call read as one trace.
 */
package blocking;

import android.content.Context;
import android.util.Log;

/**
 * 单次来电的决策追踪日志。
 */
public class DecisionLog {

    private static final String TAG = "DecisionLog";

    public final String traceId;

    public DecisionLog(Context context, String number, String traceId) {
        this.traceId = traceId;
    }

    /** 记录事件及其键值对（键、值交替）。 */
    public void record(String event, Object... keyValuePairs) {
        StringBuilder line = new StringBuilder("[").append(traceId).append("] ").append(event);
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            line.append(' ').append(keyValuePairs[i]).append('=').append(keyValuePairs[i + 1]);
        }
        Log.i(TAG, line.toString());
    }

    /** 标记一个终止或需要关注的节点。 */
    public void mark(String event) {
        Log.w(TAG, "[" + traceId + "] " + event);
    }

    public void fail(String event, Exception e) {
        Log.e(TAG, "[" + traceId + "] " + event, e);
    }
}
