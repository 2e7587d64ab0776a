/*
 * Gives subclasses access to the helper returned by DatabaseHelper.getHelper().
 */
package com.telvofen.time.dao;

public abstract class AbstractDatabaseService {
    public DatabaseHelper getDatabaseHelper() {
        return DatabaseHelper.getHelper();
    }
}
