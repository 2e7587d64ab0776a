/*
 * An AsyncTask fetches the capabilities response from the URL, parses it with Gson and stores the
 * object's JSON text through a ServerCapabilitiesDataProvider built on the given preferences. A
 * failed request or parse, or a body that is not a JSON object, goes to ExceptionHandler, and the
 * stored data is then reset. In both paths onPostExecute then calls listener.updated() on the main
 * thread.
 */
package com.telvofen.time.server;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.utils.ExceptionHandler;
import com.telvofen.time.web.IHttpTransport;
import com.telvofen.time.web.Methods;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ServerCapabilitiesHandlerImpl implements ServerCapabilitiesHandler {
    private static final Logger LOG = Logger.getLogger(ServerCapabilitiesHandlerImpl.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());
    /**
     * Filled by the members injector before updateServerCapabilitiesData is called.
     */
    IHttpTransport httpTransport;

    @Override
    public void updateServerCapabilitiesData(final String url, final PreferencesManager preferencesManager, final ServerCapabilitiesListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Built before the try block so that the success and the reset paths both write
                // through the same preferences.
                final ServerCapabilitiesProvider serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);
                try {
                    InputStream in = httpTransport.executeRequest(Methods.SERVER_CAPABILITIES, "", url)
                            .getResponseStream();
                    JsonElement jsonElement = new JsonParser().parse(new InputStreamReader(in));
                    // Throws for an array or primitive body, which sends the request down the
                    // reset path.
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    serverCapabilitiesProvider.setServerCapabilitiesData(jsonObject.toString());
                } catch (Exception exception) {
                    ExceptionHandler.handleExceptionWithRuntime(LOG, exception);
                    // The reset gets the current logged-in state; what it keeps for each state is
                    // decided by the provider.
                    serverCapabilitiesProvider.resetServerCapabilitiesData(preferencesManager.isLoggedIn());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs after both paths, so updated() signals completion only, not that fresh data
                // was saved.
                listener.updated();
            }
        }.execute();
    }
}
