/*
 * Handles a package-replaced broadcast for this app's own package by forcing the fingerprint
 * option back on in the saved preferences.
 */
package com.telvofen.time.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;

import org.apache.log4j.Logger;

public class PackageUpgradeReceiver extends BroadcastReceiver {
    private static final Logger LOG = Logger.getLogger(PackageUpgradeReceiver.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String action = intent.getAction();
        // Logged for every broadcast received, before the action or package is checked.
        LOG.info("App was upgraded");
        // The scheme-specific part of a package URI is the package name, so other apps being
        // replaced are ignored.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action) && data.getSchemeSpecificPart().equals("com.telvofen.time")) {
            new PreferencesManager(context).forceToEnableFingerprint();
        }
    }
}
