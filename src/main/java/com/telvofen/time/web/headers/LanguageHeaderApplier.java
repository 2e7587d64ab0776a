/*
 * Sends the default locale in hyphenated form under the LANGUAGE key.
 */
package com.telvofen.time.web.headers;

import com.telvofen.time.web.NetworkRequest;

import java.util.Locale;

public class LanguageHeaderApplier implements IHeaderApplier {
    @Override
    public void applyHeaders(NetworkRequest request) {
        // Example: locale en_US prints as "en_US" and is sent as "en-US"; every underscore is
        // replaced.
        String locale = Locale.getDefault().toString().replace("_", "-");
        request.setHeader(NetworkRequest.KnownHeaders.LANGUAGE, locale);
    }
}
