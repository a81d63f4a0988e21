/*
 * Computes one call's screening decision off the main thread and hands it to
 * CallBlockerService.applyDecision. The guard check compares against the generation captured when
 * screening began. If protection was switched off or changed since then, the call is allowed with
 * reason "protection_changed" and the blocklist is not consulted.
 */
package task;

import android.telecom.Call;

import blocking.CallStateSupplement;
import blocking.DecisionLog;
import blocking.ProtectionGuard;
import blocking.ScreeningDecision;

import com.cysalor.falcon.service.CallBlockerService;

/**
 * 筛查任务：在筛查线程中计算决策，再交给服务响应。
 */
public class ScreeningTask implements Runnable {

    private final CallBlockerService service;
    private final String number;
    private final DecisionLog log;
    private final ProtectionGuard guard;
    private final long generation;
    private final CallStateSupplement supplement;
    private final Call.Details details;

    public ScreeningTask(CallBlockerService service, String number, DecisionLog log,
                         ProtectionGuard guard, long generation, CallStateSupplement supplement,
                         Call.Details details) {
        this.service = service;
        this.number = number;
        this.log = log;
        this.guard = guard;
        this.generation = generation;
        this.supplement = supplement;
        this.details = details;
    }

    @Override
    public void run() {
        ScreeningDecision decision;
        if (guard.isValid(generation)) {
            decision = ScreeningDecision.decide(service, number);
        } else {
            decision = new ScreeningDecision(false, "protection_changed");
        }
        // Only allowed calls end the supplement here, so a later ringing state does not start the
        // fallback for them. A blocked call keeps its supplement, so a call still ringing after
        // rejection reaches the fallback.
        if (!decision.block) {
            // 放行的来电无需响铃兜底
            supplement.mark("screening_allowed");
        }
        // Called for both outcomes, so a decision is passed on whether the call is blocked or
        // allowed.
        service.applyDecision(details, number, decision, log, generation);
    }
}
