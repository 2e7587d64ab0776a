/*
 * Mutable holder for a validation outcome; result stays null until a validator assigns it.
 */
package com.telvofen.common.login.Validator;

/**
 * Validation result
 */
public class ValidationResult {
    public Result result;

    public enum Result {
        Valid,
        Invalid,
        PartiallyValid,
        Unknown
    }
}
