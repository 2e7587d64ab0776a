/*
 * Validates on the username alone. An empty username gives Invalid and anything else gives Valid,
 * while the password is never inspected, so an empty password still passes.
 */
package com.telvofen.common.login.Validator;

import com.telvofen.common.login.Utils.TextUtils;

public class LoginCredentialsValidator  implements ICredentialsValidator {
    @Override
    public ValidationResult validate(String username, String password) {

        ValidationResult result = new ValidationResult();

        result.result = TextUtils.isEmpty(username) ? ValidationResult.Result.Invalid : ValidationResult.Result.Valid;

        return result;
    }
}
