/*
 * Decodes a JSON Web Token's header and body segments from URL-safe Base64 into a JWTEntity using
 * Gson; the third segment is never read.
 */
package com.telvofen.common.login.Utils;

import android.util.Base64;

import com.google.gson.Gson;
import com.telvofen.common.login.Entities.JWTEntity;
import com.telvofen.common.login.Exceptions.JWTDecodeException;

import java.io.UnsupportedEncodingException;

public class JWTDecoder {

    private String getJson(String payload) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(payload, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    public JWTEntity decode(String token) throws JWTDecodeException {
        // split takes a regex, so the dot is escaped; a token such as "abc" yields one part, and
        // reading parts[1] then fails and is rethrown as "Can't decode JSON Web Token" without a
        // cause.
        String[] parts = token.split("\\.");
        try {
            String headerJson = getJson(parts[0]);
            String bodyJson = getJson(parts[1]);
            JWTEntity.Header header = new Gson().fromJson(headerJson, JWTEntity.Header.class);
            JWTEntity.Body body = new Gson().fromJson(bodyJson, JWTEntity.Body.class);
            return new JWTEntity(header, body);
        } catch (UnsupportedEncodingException e) {
            throw new JWTDecodeException(e.getMessage(), e);
        } catch (Exception e) {
            throw new JWTDecodeException("Can't decode JSON Web Token");
        }
    }
}
