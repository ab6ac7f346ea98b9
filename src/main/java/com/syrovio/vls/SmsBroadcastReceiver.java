/*
 * Joins the bodies of every SMS part carried by an incoming broadcast into one string and hands it
 * to the beneficiary screen's shared instance as an OTP update.
 */
package com.syrovio.vls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.syrovio.vls.moneytransfer.MoneyCreateBeneficiay;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        // A long message arrives as several parts, so their bodies are appended in order before
        // the single update call.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(message.getMessageBody());
        }
        MoneyCreateBeneficiay.instance().updateOtp(text.toString());
    }
}
