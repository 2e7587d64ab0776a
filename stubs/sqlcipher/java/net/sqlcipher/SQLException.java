/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on the JVM
 * under Robolectric. Only the members the app calls. This stand-in encrypts nothing.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException() {
    }
}
