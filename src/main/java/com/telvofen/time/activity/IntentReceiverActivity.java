/*
 * Dispatches ACTION_VIEW links by their path: "/login-result" goes to the OpenID redirect
 * activity, "/log-out" opens LoginActivity, and "/set_url" opens LoginActivity with the link as
 * its data. Any other action or path is ignored, and the activity finishes at the end without
 * showing anything.
 */
package com.telvofen.time.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telvofen.common.login.Common.IddConstants;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import org.apache.log4j.Logger;

public class IntentReceiverActivity extends Activity {
    private static final Logger LOG = Logger.getLogger(IntentReceiverActivity.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            if (uri == null) {
                LOG.error("Received Universal Link intent without data!");
            } else if (uri.getPath().equals("/login-result")) {
                String intercepted = uri.toString();
                // Without a query string, the # fragment is turned into the query
                if (!intercepted.contains("?")) {
                    // Example: .../login-result#code=abc becomes .../login-result?code=abc, so the
                    // values can be read as query parameters; only the first # is replaced.
                    intercepted = intercepted.replaceFirst("#", "?");
                    uri = Uri.parse(intercepted);
                }

                Intent intentResult = new Intent(this, IddConstants.OPENID_REDIRECT_ACTIVITY);
                intentResult.setData(uri);
                // CLEAR_TOP with SINGLE_TOP reuses a running redirect activity and hands it the
                // result instead of starting another copy.
                intentResult.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentResult);

            } else if (uri.getPath().equals("/log-out")) {
                Intent intentLogin = new Intent(this, LoginActivity.class);
                startActivity(intentLogin);
            } else if (uri.getPath().equals("/set_url")) {
                // Handed on as a view of the link, the form DeepLinkHandler reads its url and
                // dbalias from.
                Intent intentLogin = new Intent(Intent.ACTION_VIEW, uri, this, LoginActivity.class);
                startActivity(intentLogin);
            }
        }

        finish();
    }
}
