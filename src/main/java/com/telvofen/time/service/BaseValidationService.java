/*
 * Single-method contract for checking whether a record with a given string id exists.
 */
package com.telvofen.time.service;

public interface BaseValidationService {
    boolean idExists(String id);
}
