/*
 * Runs one fallback pass for a still-ringing call on its own thread, then stops
 * FallbackBlockService.
 */
package task;

import blocking.DecisionLog;

import com.cysalor.falcon.service.FallbackBlockService;

/**
 * 兜底拦截工作线程：执行一次兜底处理后停止服务。
 */
public class FallbackWorker implements Runnable {

    private final FallbackBlockService service;
    private final String number;
    private final DecisionLog log;
    private final long generation;

    public FallbackWorker(FallbackBlockService service, String number, DecisionLog log,
                          long generation) {
        this.service = service;
        this.number = number;
        this.log = log;
        this.generation = generation;
    }

    @Override
    public void run() {
        try {
            service.runFallback(generation, log, number);
        } finally {
            // Inside finally, so the foreground service is stopped even when runFallback throws.
            service.stopSelf();
        }
    }
}
