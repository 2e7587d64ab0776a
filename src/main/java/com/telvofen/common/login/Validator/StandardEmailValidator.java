package com.telvofen.common.login.Validator;

import android.util.Patterns;

/**
 * An email is Valid when it has the form of an address (name@domain); empty or malformed input is
 * Invalid.
 */
public class StandardEmailValidator implements IEmailValidator {
    @Override
    public ValidationResult validate(String email) {
        ValidationResult result = new ValidationResult();
        result.result = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                ? ValidationResult.Result.Valid : ValidationResult.Result.Invalid;
        return result;
    }
}
