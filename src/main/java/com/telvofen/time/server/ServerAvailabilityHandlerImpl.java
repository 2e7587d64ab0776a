/*
 * Checks whether a URL points to a supported server. An AsyncTask fetches the availability
 * response as text and passes it to ServerValidator, which chooses the invalid, unsupported or
 * success callback. Failures go to ExceptionHandler and are then reported as no connection or no
 * network, depending on device state. Each call stores its token in a shared field, and a task
 * that starts after a newer call returns without reporting. Callbacks run on the background
 * thread.
 */
package com.telvofen.time.server;

import android.os.AsyncTask;

import com.telvofen.time.core.TelvofenTimeCoreApp;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.utils.ExceptionHandler;
import com.telvofen.time.web.IHttpTransport;
import com.telvofen.time.web.Methods;

import java.io.InputStream;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class ServerAvailabilityHandlerImpl implements ServerAvailabilityHandler {
    private static final Logger LOG = Logger.getLogger(ServerAvailabilityHandlerImpl.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());
    /**
     * Set by the members injector, and it must be set before checkServer runs.
     */
    IHttpTransport httpTransport;

    /**
     * Token of the latest call, written by the caller and read by each background task.
     */
    private int mCurrentRequestToken = 0;

    @Override
    public void checkServer(final String url, final ServerAvailabilityListener listener, int requestToken) {
        mCurrentRequestToken = requestToken;
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                String result = "";
                // For example, calls with tokens 1 then 2 before task 1 starts: task 1 sees 2 ≠ 1
                // and exits. The check is made only once, at the start.
                int requestToken = params[0];

                //Skip outdated request.
                if (mCurrentRequestToken != requestToken) return null;

                try {
                    InputStream in = httpTransport.executeRequest(Methods.SERVER_AVAILABILITY, "", url)
                            .getResponseStream();
                    // The "\\A" delimiter makes next() return the whole stream as one string, and
                    // an empty stream gives "".
                    Scanner s = new Scanner(in).useDelimiter("\\A");
                    result = s.hasNext() ? s.next() : "";
                    ServerValidator serverValidator = new ServerValidator(result);
                    // A badly formed response is reported before the version is compared with the
                    // minimum.
                    if (!serverValidator.isValid()) {
                        listener.urlIsNotValid();
                    } else if (!serverValidator.isSupported()) {
                        listener.serverIsNotSupported();
                    } else {
                        listener.success(serverValidator.getVersion());
                    }
                } catch (Exception exception) {
                    ExceptionHandler.handleExceptionWithRuntime(LOG, exception);
                    // Uses device state to tell a failed server connection apart from having no
                    // network.
                    if (DeviceUtils.getInstance().isNetworkAvailable(TelvofenTimeCoreApp.instance().getApplicationContext())) {
                        listener.cantConnectToServer();
                    } else {
                        listener.networkIsCurrentlyUnavailable();
                    }
                }
                return null;
            }
        }.execute(requestToken);
    }
}
