/*
 * SQLCipher SQLException subtype, constructed without a message.
 */
package com.telvofen.time.db

class SQLException : net.sqlcipher.SQLException()
