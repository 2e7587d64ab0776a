/*
 * Runs an OAuth 2 authorization-code login inside a WebView. An "oauth2" or "next" bundle must
 * reach onDataReceived before onCreateView, because building the authorize URL reads environment
 * and email. Creating the view wipes WebView history, form data, cache and cookies, then loads the
 * authorize URL with a new random state. OAuth2WebViewClient watches each navigation for the
 * redirect URI carrying a code and the matching state. It emits that code once, with the
 * environment, through resultCallback.
 */
package com.telvofen.common.login.Fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.R;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IDataReceiver;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.IResultProvider;
import com.telvofen.common.login.Utils.TextUtils;
import com.telvofen.common.login.Utils.ThemedInflater;
import com.telvofen.common.login.Validator.HintUsernameResolver;

import java.security.SecureRandom;
import java.util.Random;

public class OAuthRegistrationFragment extends BaseFragment implements IResultProvider, IDataReceiver {

    private IBundleResultCallback resultCallback;

    private WebView webView;
    /**
     * Fed back into onDataReceived by the toolbar arrow, so setting it to "cancel" makes the arrow
     * emit cancel instead of popping the fragment.
     */
    private String onBackAction = "back";
    private String email;
    private Environment environment;
    /**
     * Stops the code being emitted twice if the redirect is seen again; it is cleared each time
     * the view is created.
     */
    private boolean secretCodeStored = false;
    private View activityIndicator;

    private Integer themeId;

    /**
     * Sent as the state parameter; a redirect is accepted only if it carries the same value.
     */
    private String expectedState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = new ThemedInflater(inflater, themeId).inflate(R.layout.fragment_oauth_webview);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("Log in");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDataReceived(new BundleBuilder().withSuccess().withAction(onBackAction).build());
            }
        });

        this.activityIndicator = view.findViewById(R.id.activity_indicator);
        activityIndicator.setVisibility(View.GONE);

        this.webView = view.findViewById(R.id.webView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new OAuth2WebViewClient());

        // Clears stored browsing data and all cookies so an earlier session cannot sign the user
        // in silently; API 21 and later use removeAllCookies, older versions use removeAllCookie.
        this.webView.clearHistory();
        this.webView.clearFormData();
        this.webView.clearCache(true);
        this.webView.getSettings().setSaveFormData(false);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        this.secretCodeStored = false;
        this.webView.loadUrl(prepareAccessTokenRequest());
        return view;
    }

    private String prepareAccessTokenRequest() {
        // Produces authorize_url with client_id, redirect_uri, response_type=code, optional scope
        // and resource, state, and an optional login_hint.
        Uri.Builder uriBuilder = Uri.parse(this.environment.oauth_config.authorize_url).buildUpon();
        uriBuilder.appendQueryParameter("client_id", this.environment.oauth_config.client_id);
        uriBuilder.appendQueryParameter("redirect_uri", this.environment.oauth_config.redirect_uri);
        uriBuilder.appendQueryParameter("response_type", "code");

        if (TextUtils.isNotEmpty(this.environment.oauth_config.scope)) {
            uriBuilder.appendQueryParameter("scope", this.environment.oauth_config.scope);
        }

        if (TextUtils.isNotEmpty(this.environment.oauth_config.resource)) {
            uriBuilder.appendQueryParameter("resource", this.environment.oauth_config.resource);
        }

        // A new state is made on every call, so only the most recent request's redirect can match.
        expectedState = generateStateValue(10);
        uriBuilder.appendQueryParameter("state", expectedState);

        // login_hint is added only when the resolver returns a non-empty name for this environment
        // and email; the parameter value is the email field.
        String username = new HintUsernameResolver().resolve(environment, email);
        if (TextUtils.isNotEmpty(username)) {
            uriBuilder.appendQueryParameter("login_hint", email);
        }

        return uriBuilder.build().toString();
    }

    /**
     * Appends length digits, each 0 to 9 from SecureRandom; a length of 10 gives a ten-digit
     * string such as 0493817265.
     */
    private String generateStateValue(int length) {
        StringBuilder stringBuilder = new StringBuilder();
        Random random = new SecureRandom();
        for (int index = 0; index < length; index++) {
            stringBuilder.append(random.nextInt(10));
        }

        return stringBuilder.toString();
    }

    public void setTheme(int themeId) {
        this.themeId = themeId;
    }

    public void setOnBackAction(String action) {
        this.onBackAction = action;
    }

    @Override
    public void onDataReceived(IResultBundle data) {
        if ("oauth2".equals(data.getString("action"))
                || "next".equals(data.getString("action"))) {

            this.environment = (Environment) data.get("value");
            this.email = data.getString("user-email");
        }

        // "finish" shows the spinner, and the back check below then ignores back while the spinner
        // is visible.
        if ("finish".equals(data.getString("action"))) {
            this.activityIndicator.setVisibility(View.VISIBLE);
        }

        if ("back".equals(data.getString("action"))
                && activityIndicator.getVisibility() != View.VISIBLE) {
           this.getFragmentManager().popBackStack();
        }

        // Matched without regard to case and passed on unchanged to the callback.
        if ("cancel".equalsIgnoreCase(data.getString("action"))) {
            new BundleBuilder().withAction("cancel").emit(resultCallback);
        }
    }

    @Override
    public void setResultCallback(IBundleResultCallback callback) {
        this.resultCallback = callback;
    }

    private class OAuth2WebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner follows page loads: shown when a page starts and hidden when it
            // finishes.
            activityIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            activityIndicator.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            // The URL must contain the redirect URI as a substring, carry a code parameter, not
            // have been handled already, and carry the expected state.
            if (url.contains(environment.oauth_config.redirect_uri) &&
                    uri.getQueryParameterNames().contains("code") &&
                    !secretCodeStored &&
                    hasCorrectState(uri)) {

                String secretCode = uri.getQueryParameter("code");
                activityIndicator.setVisibility(View.VISIBLE);

                BundleBuilder builder = new BundleBuilder().withSuccess()
                        .withAction("next")
                        .withValue(secretCode)
                        .with("environment", environment);
                // The code is emitted together with the environment it was obtained for, then
                // loading stops and the flag is set so later redirects are ignored.
                builder.emit(resultCallback);

                view.stopLoading();
                secretCodeStored = true;
                // Returning true keeps the WebView from loading the redirect target itself.
                return true;
            }

            // Every other URL, including a redirect with a wrong state, loads normally.
            return false;
        }

        /**
         * A missing state parameter fails. expectedState is set in prepareAccessTokenRequest
         * before the first page loads.
         */
        private boolean hasCorrectState(Uri uri) {
            if (uri.getQueryParameterNames().contains("state")) {
                String state = uri.getQueryParameter("state");
                return expectedState.equals(state);
            }

            return false;
        }
    }
}
