/*
 * Signs the user out of an OpenID Connect provider by opening its logout page in a browser.
 * execute acts only on a log-out-open-id bundle whose value is an Environment. It builds a
 * post-logout redirect from that environment's configuration and passes the logout URI to
 * openSignOutUrl. openSignOutUrl prefers a Custom Tab in the selected browser and falls back to a
 * plain view intent.
 */
package com.telvofen.common.login.Steps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.OAuthOpenIdAuthentication.OpenIdAuthenticationInvoker;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

public class LogOutOpenIdStep implements IWorkflowStep {
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final Context context;

    private Environment environment;

    public LogOutOpenIdStep(Context context, ILog log) {
        this.context = context;
    }

    @Override
    public void execute(IResultBundle bundle) {
        // Any other action is ignored, and a null environment returns without opening anything.
        if("log-out-open-id".equals(bundle.getString("action"))) {
            environment = (Environment)bundle.get("value");
            if(environment == null) {
                return;
            }

            String redirectUrl = Uri.parse(environment.openidconnect_config.redirect_uri)
                    .buildUpon()
                    .path("log-out")
                    .build()
                    .toString();

            Uri logoutUri = Uri.parse(environment.openidconnect_config.logout_url)
                    .buildUpon()
                    .appendQueryParameter("post_logout_redirect_uri", redirectUrl)
                    .build();
            openSignOutUrl(this.context, logoutUri);
        }
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        this.resultCallbacks.add(callback);
    }

    public static void openSignOutUrl(Context context, Uri logoutUri) {

        // The selected browser decides the launch mode; null means no browser matched.
        @SuppressWarnings("deprecation")
        BrowserDescriptor browser =
                BrowserSelector.select(context, OpenIdAuthenticationInvoker.getBrowserMatcher());

        // Custom Tabs get the shared toolbar color and are pinned to the selected browser's
        // package.
        if (browser != null && browser.useCustomTab) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(OpenIdAuthenticationInvoker.TOOLBAR_COLOR);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setPackage(browser.packageName);
            customTabsIntent.launchUrl(context, logoutUri);
            return;
        }

        // Fallback: a view intent, pinned to the browser package when one was found and otherwise
        // left to the system to resolve.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (browser != null) {
            intent.setPackage(browser.packageName);
        }

        intent.setData(logoutUri);
        intent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE);
        context.startActivity(intent);
    }
}
