/*
 * Clears the pending user attributes and customer id, then tears down the active instance. When
 * the owner asks for setup again, it builds a new instance from the old instance's context, key,
 * user id, properties and listeners. Those values are read through the same static activeInstance
 * reference, some before tearDown and some after it.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

class ReinitializeTask extends BaseTask {
    final ReinitializeRequest owner;
    private static final String messages[] = {
            decode(""),
            decode("")
    };

    ReinitializeTask(ReinitializeRequest owner) {
        this.owner = owner;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        AppLog.info(Apptimize.TAG, messages[1] + this.owner.setupAgain);

        // These are cleared before the active-instance check, so the reset happens even when there
        // is no instance to tear down.
        Apptimize.pendingUserAttributes = new HashMap<>();
        Apptimize.pendingCustomerUserId = null;
        if (Apptimize.activeInstance == null) {
            return;
        }
        // The context and key are captured before tearDown because the rebuilt instance needs
        // them.
        Context context = Apptimize.activeInstance.getAppContext();
        final String apiKey = Apptimize.activeInstance.getAppKey();
        Apptimize.activeInstance.tearDown();
        if (this.owner.setupAgain) {
            try {
                Properties customerConfig = Apptimize.activeInstance.getProperties();
                final String processName = ContextHelper.getProcessName(context, Apptimize.runtime);

                // Reuses the previous instance's user id so the new instance is prepared for the
                // same user.
                final UserManager userManager = new UserManager(Apptimize.activeInstance.getUserId());
                Apptimize.prepareUser(context, processName, userManager.getUserId());

                final ClientSettings config = Apptimize.createClientSettings(customerConfig);
                final AppInfo userAgent = new AppInfo(ContextHelper.getDeviceModel(), ContextHelper.getSdkVersion());

                final RemoteConfigClient remoteConfigClient = new RemoteConfigClient(config, new SecureRandom(), userAgent, apiKey, Apptimize.runtime, Apptimize.connectivity);
                final SnapshotSource snapshotSource = new SnapshotSource(Apptimize.runtime, PropertyReader.readSnapshotSettings(customerConfig));
                // The listeners are taken from the previous instance and handed to the new one,
                // together with the fresh client, settings and snapshot source.
                Apptimize.initializeInstance(context, apiKey, processName, remoteConfigClient, userManager, Apptimize.activeInstance.getListeners(), customerConfig, snapshotSource);
            } catch (ApptimizeException e) {
                Log.e(Apptimize.TAG, messages[0], e);
            }
        }
    }
}
