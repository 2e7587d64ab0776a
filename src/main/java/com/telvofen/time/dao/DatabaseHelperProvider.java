/*
 * Returns the static DatabaseHelper typed as IDatabaseHelper, or null before initialization.
 */
package com.telvofen.time.dao;

public class DatabaseHelperProvider {
    public static IDatabaseHelper getHelper(){
        return DatabaseHelper.getHelper();
    }
}
