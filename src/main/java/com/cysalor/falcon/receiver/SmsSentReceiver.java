/*
 * Receives the sent-result callback for an outgoing SMS and writes the outcome into the status
 * column of the message row. The row's content URI travels as the intent's data, and the broadcast
 * result code chooses between complete and failed. Without a URI nothing is updated.
 */
package com.cysalor.falcon.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

/**
 * 发送结果回传接收器。
 * <p>
 * 根据发送结果码更新对应短信记录的 {@code status} 字段。
 * <p>
 * URI 通过 Intent 的 data 携带。
 */
public class SmsSentReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsSentReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Uri smsUri = intent.getData();
        if (smsUri == null) {
            return;
        }

        // Any result other than RESULT_OK, including every SmsManager error code, is stored as
        // STATUS_FAILED.
        int resultCode = getResultCode();
        boolean sent = resultCode == Activity.RESULT_OK;

        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.STATUS,
                sent ? Telephony.Sms.STATUS_COMPLETE : Telephony.Sms.STATUS_FAILED);
        // A failing update is caught and only logged, so the receiver returns normally either way.
        try {
            context.getContentResolver().update(smsUri, values, null, null);
            Log.i(TAG, "sent report: sent=" + sent + ", uri=" + smsUri);
        } catch (Exception e) {
            Log.e(TAG, "update sent status failed", e);
        }
    }
}
