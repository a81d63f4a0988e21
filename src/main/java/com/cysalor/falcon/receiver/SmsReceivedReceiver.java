/*
 * Handles the incoming-SMS broadcast only while this app is not the default SMS app. It runs a
 * chain of early returns: missing context or intent, wrong action, the default-package check, then
 * three preference gates. Only after all of them pass does it pull the messages out of the intent.
 */
package com.cysalor.falcon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import blocking.CallBlockHelper;
import blocking.ProtectionGuard;

/**
 * 收到短信广播接收器。
 * <p>
 * 本应用是默认短信应用时不处理；否则在隐私协议已同意、短信保护与温柔模式均开启时读取收到的短信。
 */
public class SmsReceivedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }

        // 本应用是默认短信应用时不处理此广播
        String defaultSms = Telephony.Sms.getDefaultSmsPackage(context);
        // getDefaultSmsPackage can return null when no default is set; equals then yields false,
        // so handling continues.
        if (context.getPackageName().equals(defaultSms)) {
            return;
        }

        // The privacy gate comes first, so nothing else is checked or read until the agreement
        // flag is set.
        ProtectionGuard guard = new ProtectionGuard(context, Context.MODE_PRIVATE);
        if (!guard.isEnabled("privacy_agreed")) {
            return;
        }
        // A missing "enabled" key defaults to true, so SMS protection counts as on unless it was
        // explicitly switched off.
        if (!CallBlockHelper.prefsContext(guard.context)
                .getSharedPreferences("sms_protection", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            return;
        }
        if (!guard.isEnabled("sms_gentle_enabled")) {
            return;
        }

        // 本应用不是默认短信应用时，读取收到的短信
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // An intent without usable PDUs gives a null or empty array, and either case ends the
        // handling.
        if (messages == null || messages.length == 0) {
            return;
        }

        messages[0].getOriginatingAddress();
        messages[0].getTimestampMillis();
        for (SmsMessage sms : messages) {
            if (sms != null && sms.getMessageBody() != null) {
                sms.getMessageBody();
            }
        }
    }
}
