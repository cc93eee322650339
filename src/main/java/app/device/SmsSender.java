package app.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.core.Event;
import app.sync.Log2;
import app.sync.MessageRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Sends one message at a time: while any part of the current message awaits its sent result, new
 * messages wait in messageQueue.
 */
public class SmsSender implements TimeProvider {
    public Context context;
    /**
     * Parts of the current message still awaiting a result or timeout; zero means the next queued
     * message may go.
     */
    public int pendingCount;
    public Queue<QueuedSms> messageQueue;
    public Handler handler;


    /**
     * One receiver per message part, listening for that part's unique action and giving up after
     * 10 seconds.
     */
    public class SmsSentReceiver extends BroadcastReceiver {
        public String address;
        public String body;
        public Event callback;
        public boolean hasError;
        public TimeoutTask timeout;
        public int partIndex;
        public String action;


        public class TimeoutTask implements Runnable {
            public TimeoutTask() {
            }


            /**
             * On timeout the part counts as finished, the callback gets failure code 777 and the
             * receiver unregisters.
             */
            @Override
            public void run() {
                Log2.log(5, "SMS Timeout - No SMS_SENT intent received");
                SmsSender smsSender = SmsSender.this;
                smsSender.pendingCount--;
                // Only the last outstanding part releases the queue.
                if (SmsSender.this.pendingCount == 0) {
                    SmsSender.this.sendNextQueued();
                }
                ((MessageRequest.ResultCallback) SmsSentReceiver.this.callback).onComplete(false, 777, "SMS Timeout - No SMS_SENT intent received", null);
                SmsSentReceiver.this.callback = null;
                if (SmsSender.this.context == null) {
                    return;
                }
                try {
                    SmsSender.this.context.unregisterReceiver(SmsSentReceiver.this);
                } catch (Throwable e) {
                    Log2.logThrowable(e, false);
                }
            }
        }


        public SmsSentReceiver(Event callback, String intentName, String address, String body, int partIndex) {
            this.timeout = null;
            this.callback = callback;
            this.action = intentName;
            this.address = address;
            this.body = body;
            this.partIndex = partIndex;
            Log2.log(1, new StringBuilder().append("SmsBroadcastReceiver.SmsBroadcastReceiver() - ").append(this.action).toString());
            this.timeout = new TimeoutTask();
            // 10000 ms: a part with no result within 10 seconds is reported as failed by
            // TimeoutTask.
            SmsSender.this.handler.postDelayed(this.timeout, 10000);
            if (SmsSender.this.context != null) {
                // Without a context the receiver is never registered and only the timeout can
                // complete it.
                SmsSender.this.context.registerReceiver(this, new IntentFilter(intentName));
            }
        }


        /**
         * Maps the broadcast result code to an outcome: -1 (RESULT_OK) is success, 1 to 4 are the
         * SmsManager failure codes, 1999 only sets hasError.
         */
        public final void handleResult(Intent error) {
            boolean isSuccess = false;
            boolean isFailure = false;
            String errorMsg = null;
            int errorCode = 0;
            int errorId = 0;
            int errorCode2 = getResultCode();
            switch (errorCode2) {
                case -1:
                    isSuccess = true;
                    break;
                case 1:
                    isFailure = true;
                    errorMsg = "General failure. The phone number may be invalid.";
                    errorId = 1;
                    errorCode = error.getIntExtra("errorCode", 0);
                    break;
                case 2:
                    isFailure = true;
                    errorMsg = "Radio is off. Are you in airplane mode?";
                    errorId = 2;
                    break;
                case 3:
                    isFailure = true;
                    errorMsg = "Invalid SMS message format";
                    errorId = 3;
                    break;
                case 4:
                    isFailure = true;
                    errorMsg = "No SMS service";
                    errorId = 4;
                    break;
                // 1999 neither succeeds nor fails, so the callback is not called and the receiver
                // stays registered.
                case 1999:
                    this.hasError = true;
                    break;
                // Unknown codes are reported with the code itself as errorId; zero or negative
                // codes become 555.
                default:
                    isFailure = true;
                    this.hasError = true;
                    errorMsg = "Unknown error";
                    errorCode = getResultCode();
                    errorId = errorCode;
                    if (errorId <= 0) {
                        errorId = 555;
                        break;
                    }
                    break;
            }
            // Example: a generic failure with errorCode 42 yields "General failure. The phone
            // number may be invalid. (42)"; a zero code adds nothing.
            if (!(errorMsg == null || errorCode == 0)) {
                errorMsg = new StringBuilder().append(errorMsg).append(" (").append(errorCode).append(")").toString();
            }
            // Only part 0 saves, so a multi-part message is stored once in the sent folder.
            if (isSuccess && this.partIndex == 0) {
                SmsSender.this.saveSentSms(this.address, this.body);
            }
            Log2.log(1, new StringBuilder().append("SmsBroadcastReceiver.handleIntent() - ").append(this.action).append(", Success: ").append(isSuccess).append(", Failed: ").append(isFailure).append(", Error: ").append(errorMsg).append(", Code: ").append(errorCode).append(", Result: ").append(errorId).toString());
            if (this.hasError) {
                ContextHolder.logIntent(error);
            }
            if (isSuccess || isFailure) {
                if (this.callback != null) {
                    ((MessageRequest.ResultCallback) this.callback).onComplete(isSuccess, errorId, errorMsg, null);
                    // Cleared so this receiver reports at most once.
                    this.callback = null;
                }
                // Receivers that saw an unknown code stay registered.
                if (!this.hasError) {
                    if (SmsSender.this.context == null) {
                        return;
                    }
                    try {
                        SmsSender.this.context.unregisterReceiver(this);
                    } catch (Throwable e) {
                        Log2.logThrowable(e, false);
                    }
                }
            }
        }


        @Override
        public void onReceive(Context context, Intent error) {
            try {
                // The timeout is cancelled first so a late TimeoutTask does not count this part
                // twice.
                SmsSender.this.handler.removeCallbacks(this.timeout);
                SmsSender smsSender = SmsSender.this;
                smsSender.pendingCount = smsSender.pendingCount - 1;
                if (SmsSender.this.pendingCount == 0) {
                    // The count drops before handleResult, so the next queued message may start
                    // before this part's callback runs.
                    SmsSender.this.sendNextQueued();
                }
                handleResult(error);
                return;
            } catch (Throwable e) {
                Log2.logThrowable(e, false);
                return;
            }
        }
    }

    private void saveSentSms(String address, String body) {
        if (ContextHolder.hasPermission(this.context, "android.permission.SEND_SMS")) {
            try {
                ContentValues values = new ContentValues();
                values.put("address", StringUtils.normalizeAddress(address));
                values.put("body", body);
                this.context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            } catch (Throwable e) {
                Log2.log(1, "Unable to save SMS in system sent SMS folder. This is fine - you need READ_SMS and SEND_SMS if you want this to work.");
            }
        }
    }

    public class QueuedSms {
        public String text;
        public String address;
        public Event callback;


        public QueuedSms(String address, String text, Event callback) {
            this.address = address;
            this.text = text;
            this.callback = callback;
        }
    }

    public SmsSender(Context context) {
        this.context = null;
        this.pendingCount = 0;
        this.messageQueue = new LinkedList();
        // The Handler binds to the constructing thread's Looper, so construct on a thread that has
        // one; timeouts run there.
        this.handler = new Handler();
        this.context = context;
    }


    /**
     * Returns false without SEND_SMS or the reflected SmsManager API, and true when queued, so the
     * callback may fire much later.
     */
    public boolean sendSms(String number, String message, Event callback) {
        if (!ContextHolder.hasPermission(this.context, "android.permission.SEND_SMS")) {
            return false;
        }
        if (!SmsManagerLookup.ensureLoaded()) {
            return false;
        }
        // A message arriving while parts are pending is queued rather than sent alongside.
        if (this.pendingCount > 0) {
            Log2.log(1, new StringBuilder().append("Adding message to queue: ").append(number).toString());
            this.messageQueue.add(new QueuedSms(number, message, callback));
            return true;
        }
        try {
            Object smsManager = null;
            SmsManagerLookup.ensureLoaded();
            if (SmsManagerLookup.getDefaultMethod != null) {
                try {
                    smsManager = SmsManagerLookup.getDefaultMethod.invoke(null, new Object[0]);
                } catch (Throwable th) {
                    Log2.logThrowable(th, false);
                }
            }
            SmsManagerLookup.ensureLoaded();
            ArrayList parts = null;
            Method dm = SmsManagerLookup.divideMessageMethod;
            if (dm != null) {
                try {
                    parts = (ArrayList) dm.invoke(smsManager, message);
                } catch (Throwable th2) {
                    Log2.logThrowable(th2, false);
                }
            }
            // If divideMessage failed, parts is null and the outer catch returns false with
            // pendingCount unchanged.
            ArrayList sentPIs = new ArrayList(parts.size());
            // Counted up as each receiver is made, so each part's result or timeout decrements it once.
            this.pendingCount = 0;
            for (int i = 0; i < parts.size(); i++) {
                // The action joins the callback hash and part index, e.g. "..._SMS_SENT_12345_0"
                // and "_1", so each part gets its own PendingIntent despite request code 0.
                Intent intent = new Intent("com.briroto.android.kit.send.SMS_SENT_" + callback.hashCode() + "_" + i);
                intent.setPackage(this.context.getPackageName());
                sentPIs.add(PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_MUTABLE));
                // The constructor registers the receiver and posts its timeout, so nothing else
                // needs to hold it.
                this.pendingCount++;
                SmsSentReceiver smsSentReceiver = new SmsSentReceiver(callback, intent.getAction(), number, message, i);
            }
            String encodedNum = StringUtils.normalizeAddress(number);
            SmsManagerLookup.ensureLoaded();
            Method spm = SmsManagerLookup.sendMultipartMethod;
            if (spm != null) {
                try {
                    // Delivery intents are null: only sent results are tracked.
                    spm.invoke(smsManager, encodedNum, null, parts, sentPIs, null);
                } catch (Throwable th3) {
                    Log2.logThrowable(th3, false);
                }
            }
            return true;
        } catch (Throwable e) {
            Log2.logThrowable(e, false);
            return false;
        }
    }

    /**
     * Sends at most one queued message; the rest wait until it finishes.
     */
    public void sendNextQueued() {
        QueuedSms next = (QueuedSms) this.messageQueue.poll();
        while (next != null) {
            Log2.log(1, new StringBuilder().append("Sending message from queue: ").append(next.address).toString());
            if (sendSms(next.address, next.text, next.callback) || this.pendingCount > 0) {
                return;
            }
            if (next.callback != null) {
                ((MessageRequest.ResultCallback) next.callback).onComplete(false, 555, "Unknown error", null);
            }
            next = this.messageQueue.poll();
        }
    }

    /**
     * Returns 3 when SMS is unavailable (airplane mode, no phone radio, or SIM absent), 1 when
     * sending is allowed, 2 when only SEND_SMS is missing.
     */
    public int checkSmsState() {
        try {
            Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        } catch (Throwable th) {
        }
        boolean isInAirMode = false;
        try {
            if (Settings.System.getInt(this.context.getContentResolver(), "airplane_mode_on", 0) != 0) {
                isInAirMode = true;
            }
        } catch (Throwable th2) {
        }
        // Both stay -1 if TelephonyManager fails, which counts as able to send.
        int phoneType = -1;
        int simState = -1;
        boolean hasSendPermission = ContextHolder.hasPermission(this.context, "android.permission.SEND_SMS");
        try {
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService("phone");
            phoneType = tm.getPhoneType();
            simState = tm.getSimState();
        } catch (Throwable e) {
            Log2.logThrowable(e, false);
        }
        boolean isAbleToSendSms = false;
        if (!isInAirMode) {
            // phoneType 0 is PHONE_TYPE_NONE; simState 1 is SIM_STATE_ABSENT.
            if (!(phoneType == 0 || 1 == simState)) {
                isAbleToSendSms = true;
            }
        }
        if (!isAbleToSendSms) {
            return 3;
        }
        if (hasSendPermission) {
            return 1;
        }
        return 2;
    }
}
