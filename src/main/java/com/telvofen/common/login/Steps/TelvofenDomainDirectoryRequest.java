/*
 * Looks up the directory entry for the domain of an entered email. execute lowercases the email
 * and queries the primary directory, then a secondary one if the primary reports not-found. On
 * success it emits finish, followed by next with the JSON plus the email, SSO flag and cached
 * environment, so the email screen's state travels on. A not-found from both ends in a
 * CantFindProductsError; other network or read failures end in a retryable error.
 */
package com.telvofen.common.login.Steps;

import com.telvofen.common.login.ErrorNotifications.CantFindProductsError;
import com.telvofen.common.login.Network.ConnectionError;
import com.telvofen.common.login.Network.INetworkService;
import com.telvofen.common.login.Network.NoConnectionError;
import com.telvofen.common.login.Network.NotFoundError;
import com.telvofen.common.login.Network.WebServiceError;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TelvofenDomainDirectoryRequest implements IWorkflowStep {

    private final INetworkService networkService;
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private final IBundleBuilder bundleBuilder;

    public TelvofenDomainDirectoryRequest(INetworkService networkService, IBundleBuilder bundleBuilder) {
        this.networkService = networkService;
        this.bundleBuilder = bundleBuilder;
    }

    public void execute(IResultBundle bundle) {
        try  {
            String email = bundle.getString("value").toLowerCase();
            String domain = email.substring(email.indexOf("@") + 1);

            // Read here only to pass through in the next bundle.
            boolean backFromSSOScreen = bundle.getBoolean("back-from-sso-screen");
            String cachedEnvironment = bundle.getString("cached-environment");

            InputStream stream;
            try {
                // Only a NotFoundError from the primary is caught here; one from the secondary
                // reaches the outer NotFoundError handler.
                stream = networkService.executeRequest("https://directory.example/YOUR_DIRECTORY_ID/" + domain);
            } catch (NotFoundError ignored) {
                // fall back to the secondary directory
                stream = networkService.executeRequest("https://directory-dev.example/YOUR_DIRECTORY_ID/" + domain);
            }

            String json = StreamUtils.readAll(stream);
            bundleBuilder.withSuccess().withAction("finish").emit(resultCallbacks);
            bundleBuilder.withSuccess().withAction("next").withValue(json)
                    .with("user-email", email)
                    .with("back-from-sso-screen", backFromSSOScreen)
                    .with("cached-environment", cachedEnvironment)
                    .emit(resultCallbacks);
        } catch (NotFoundError notFoundError) {
            bundleBuilder.withError().withAction("finish").emit(resultCallbacks);
            // finish goes out first, then the products error emits through the same builder.
            new CantFindProductsError(bundleBuilder).emit(resultCallbacks);
        } catch (NoConnectionError|IOException|WebServiceError|ConnectionError error) {
            bundleBuilder.withError().withAction("finish").emit(resultCallbacks);
            // The retry bundle names load-environments as the previous step.
            bundleBuilder.withError().withValue("Network is currently unavailable").with("allow-ignore", false)
                    .withAdditionalAction("Try again", "retry",
                            new BundleBuilder()
                            .basedOn(bundle)
                            .withPreviousStep("load-environments")
                            .build())
                    .emit(resultCallbacks);
        }
    }

    public void addResultCallback(IBundleResultCallback callback) {
        this.resultCallbacks.add(callback);
    }
}
