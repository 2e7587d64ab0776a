/*
 * Contract for checking a username and password pair, with the outcome reported as a
 * ValidationResult.
 */
package com.telvofen.common.login.Validator;

public interface ICredentialsValidator {
    ValidationResult validate(String username, String password);
}
