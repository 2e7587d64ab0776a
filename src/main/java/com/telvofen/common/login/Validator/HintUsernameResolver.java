/*
 * Turns raw user input into the username to send, based on the environment's username hint. An
 * empty string means no username could be derived, and null input always yields empty.
 */
package com.telvofen.common.login.Validator;

import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.Entities.UsernameHint;

public class HintUsernameResolver implements IUsernameResolver {
    @Override
    public String resolve(Environment environment, String input) {
        if (input == null) {
            return "";
        }
        
        UsernameHint hint = environment.username_hint;
        if (hint == null) {
            // Without a hint, the raw input is used only when the environment allows e-mail login.
            return environment.email_login ? input : "";
        } else {
            switch (hint) {
                case email:
                    return input;
                case name:
                    // A name hint keeps the part before the first '@'. For example, with '@' at
                    // index 3 the first three characters are returned. Input without '@' yields
                    // empty.
                    int index = input.indexOf('@');

                    if (index < 0) {
                        return "";
                    }

                    return input.substring(0, index);
                default:
                    return "";
            }
        }
    }
}
