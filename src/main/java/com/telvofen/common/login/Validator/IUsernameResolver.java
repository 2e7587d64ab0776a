/*
 * Contract for deriving the username to use from raw input within a given environment.
 */
package com.telvofen.common.login.Validator;

import com.telvofen.common.login.Entities.Environment;

public interface IUsernameResolver {
    String resolve(Environment enviroment, String input);
}
