/*
 * Passes each platform call-state callback, with its number, straight to one CallStateSupplement,
 * which does all the checking, caching and ending.
 */
package blocking;

import android.telephony.PhoneStateListener;

/**
 * 通话状态监听：把每次状态变化及号码交给补充监听处理。
 */
@SuppressWarnings("deprecation")
public class PhoneStateMonitor extends PhoneStateListener {

    private final CallStateSupplement supplement;

    public PhoneStateMonitor(CallStateSupplement supplement) {
        this.supplement = supplement;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        supplement.handleState(state, phoneNumber);
    }
}
