package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.sync.Log2;
import app.sync.MessageCenter;

public class SmsInbox implements Tracked {
    public SmsReceiver receiver;
    public Context context;
    public ContactProvider listener;


    public class SmsReceiver extends BroadcastReceiver {
        public SmsReceiver() {
        }


        /**
         * Returns null when the intent has no extras or no pdus. Entries are null where a PDU
         * could not be parsed; an error mid-loop returns the partly filled array.
         */
        public final Object[] extractMessages(Intent intent) {
            Object[] msgs = null;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    Object[] pdus = (Object[]) extras.get("pdus");
                    msgs = new Object[pdus.length];
                    for (int i = 0; i < pdus.length; i++) {
                        byte[] pdu = (byte[]) pdus[i];
                        Object smsMsg = null;
                        SmsReader.loadSmsApi();
                        if (SmsReader.createFromPduMethod != null) {
                            try {
                                smsMsg = SmsReader.createFromPduMethod.invoke(null, new Object[]{pdu});
                            } catch (Throwable th) {
                                Log2.logThrowable(th, false);
                            }
                        }
                        msgs[i] = smsMsg;
                    }
                } catch (Throwable th2) {
                    Log2.logThrowable(th2, false);
                }
            }
            return msgs;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.log(1, "[SMSReceiver::onReceive]");
            // Requires READ_SMS; without it the broadcast is ignored.
            if (!ContextHolder.hasPermission(SmsInbox.this.context, "android.permission.READ_SMS")) {
                return;
            }
            // Every message in this broadcast is stamped now plus 2000 ms, e.g. 1,000,000 becomes
            // 1,002,000.
            long smsDate = System.currentTimeMillis() + 2000;
            if (intent != null) {
                try {
                    if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                        return;
                    }
                    Object[] messages = extractMessages(intent);
                    if (messages == null) {
                        return;
                    }
                    long smsStamp = 0;
                    int count = messages.length;
                    for (int i = 0; i < count; i++) {
                        Object message = messages[i];
                        // Unparsed PDUs are skipped and do not set smsStamp.
                        if (message == null) {
                            continue;
                        }
                        // smsStamp becomes smsDate once any message parsed and stays 0 when none
                        // did.
                        smsStamp = smsDate > smsStamp ? smsDate : smsStamp;
                        // Each message has its own catch so one failure does not drop the rest.
                        try {
                            String origNum = null;
                            SmsReader.loadSmsApi();
                            if (SmsReader.getAddressMethod != null) {
                                try {
                                    origNum = (String) SmsReader.getAddressMethod.invoke(message, new Object[0]);
                                } catch (Throwable th) {
                                    Log2.logThrowable(th, false);
                                }
                            }
                            String messageBody = null;
                            SmsReader.loadSmsApi();
                            if (SmsReader.getBodyMethod != null) {
                                try {
                                    messageBody = (String) SmsReader.getBodyMethod.invoke(message, new Object[0]);
                                } catch (Throwable th2) {
                                    Log2.logThrowable(th2, false);
                                }
                            }
                            // Address or body may be null if their getters were missing or failed.
                            if (SmsInbox.this.listener != null) {
                                ((MessageCenter.Updates) SmsInbox.this.listener).postMessage(true, smsDate, origNum, messageBody);
                            }
                        } catch (Throwable th22) {
                            Log2.logThrowable(th22, false);
                        }
                    }
                    // The time update runs once per broadcast, and only when a message was parsed.
                    if (SmsInbox.this.listener != null && 0 != smsStamp) {
                        ((MessageCenter.Updates) SmsInbox.this.listener).updateSmsTime(SmsInbox.this, smsStamp);
                    }
                } catch (Throwable th4) {
                    Log2.logThrowable(th4, false);
                }
            }
        }
    }

    public SmsInbox(Context context) {
        this.context = context;
    }
}
