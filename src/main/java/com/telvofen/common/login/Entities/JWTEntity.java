/*
 * Keeps a JWT body exposing an email; the constructor's header argument is discarded.
 */
package com.telvofen.common.login.Entities;

public class JWTEntity {
    public class Header {

    }

    public class Body {
        public String email;
    }

    private final Body body;

    public JWTEntity(Header header, Body body){
        this.body = body;
    }

    public Body getBody() {
        return body;
    }
}
