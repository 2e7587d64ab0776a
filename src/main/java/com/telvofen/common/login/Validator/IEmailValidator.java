/*
 * Contract for checking a single e-mail string, with the outcome reported as a ValidationResult.
 */
package com.telvofen.common.login.Validator;

public interface IEmailValidator {
    ValidationResult validate(String email);

}
