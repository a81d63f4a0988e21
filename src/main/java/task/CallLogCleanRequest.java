/*
 * An immutable queued clean job: the number and block time select the call-log rows, and traceLog
 * receives the outcome.
 */
package task;

import blocking.DecisionLog;

/**
 * 一次通话记录清理请求。
 */
public class CallLogCleanRequest {

    public final long blockTime;
    public final DecisionLog traceLog;
    public final String number;

    public CallLogCleanRequest(long blockTime, DecisionLog traceLog, String number) {
        this.blockTime = blockTime;
        this.traceLog = traceLog;
        this.number = number;
    }
}
