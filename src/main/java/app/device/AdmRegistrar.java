package app.device;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.briroto.android.hal.BrirotoService;

import app.sync.AppConfig;
import app.sync.Session2;

/**
 * ADM registration handler.
 */
public class AdmRegistrar extends ADMMessageHandlerBase {

    /**
     * Registers the device with ADM, or hands an existing ADM registration ID to Briroto.
     *
     * @param context used to access ADM
     */
    public static void registerWithAdm(Context context) {
        // Every failure is swallowed, including NoClassDefFoundError when the ADM classes are
        // absent and a failed cast below, so this never throws to the caller.
        try {
            // There is no Briroto instance yet and nothing to register with, so return quietly.
            if (BrirotoService.s_briroto == null) {
                return;
            }

            if (!ContextHolder.hasReceiver(
                    context,
                    "com.amazon.device.messaging.intent.RECEIVE",
                    "com.briroto.android.hal.ADMMessageHandler$Receiver")) {
                // manifest must have a BroadcastReceiver for ADM's Intent.RECEIVE
                // with specific nested class name
                return;
            }

            if (!ContextHolder.hasReceiver(
                    context,
                    "com.amazon.device.messaging.intent.REGISTRATION",
                    "com.briroto.android.hal.ADMMessageHandler$Receiver")) {
                // manifest must have a BroadcastReceiver for ADM's Intent.REGISTRATION
                // with specific nested class name
                return;
            }

            // Assumes the instance is a Session2 whose config is an AppConfig.
            AppConfig accountData = ((Session2) BrirotoService.s_briroto).config;
            String pushSecret = accountData.getPushToken("kindleadm");

            // A null or empty "kindleadm" token means ADM push is off, and nothing happens.
            if (!StringUtils.isEmpty(pushSecret)) {

                final ADM adm = new ADM(context);
                final String registrationId = adm.getRegistrationId();
                // No ID is stored yet, so only a registration is requested, and Briroto gets no
                // token on this pass.
                if (registrationId == null) {
                    adm.startRegister();
                } else {

                    /// Register ADM registration ID within Briroto
                    ((Session2) BrirotoService.s_briroto).registerDeviceToken(
                            "kindleadm",
                            adm.getRegistrationId()
                    );

                }
            }

        } catch (Throwable ignored) {
        }

    }

}
