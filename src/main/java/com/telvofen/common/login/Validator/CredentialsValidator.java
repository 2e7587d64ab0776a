/*
 * Accepts credentials only when both the username and the password are present. A null or
 * zero-length value in either gives Invalid, and anything else gives Valid.
 */
package com.telvofen.common.login.Validator;

public class CredentialsValidator implements ICredentialsValidator {

    @Override
    public ValidationResult validate(String username, String password) {
        ValidationResult result = new ValidationResult();
        result.result = isEmpty(username) || isEmpty(password) ? ValidationResult.Result.Invalid : ValidationResult.Result.Valid;

        return result;
    }

    private boolean isEmpty(CharSequence str) {
        // Whitespace counts as content, so a single space passes as non-empty.
        return str == null || str.length() == 0;
    }
}
