/*
 * Sends the device model from Build.MODEL, URL-encoded as UTF-8 so spaces and other special
 * characters become '+' or percent escapes.
 */
package com.telvofen.time.web.headers;

import android.os.Build;

import com.telvofen.time.web.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceModelHeaderApplier implements IHeaderApplier {
    @Override
    public void applyHeaders(NetworkRequest request) {
        try {
            String deviceModel = Build.MODEL;
            deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
            request.setHeader(NetworkRequest.KnownHeaders.MODEL, deviceModel);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
