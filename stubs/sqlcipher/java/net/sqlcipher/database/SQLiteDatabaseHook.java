/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on the JVM
 * under Robolectric. Only the members the app calls. This stand-in encrypts nothing.
 */
package net.sqlcipher.database;

/**
 * Called around the keying of a database as it is opened: preKey before, postKey after.
 */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
