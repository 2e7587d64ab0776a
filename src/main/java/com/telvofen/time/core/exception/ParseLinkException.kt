/*
 * Checked exception for link parsing failures. Its four constructors cover each mix of optional
 * message and cause, and it keeps a fixed serialization id.
 */
package com.telvofen.time.core.exception

class ParseLinkException : Exception {
    constructor() : super()
    constructor(throwable: Throwable?) : super(throwable)
    constructor(message: String?) : super(message)
    constructor(message: String?, throwable: Throwable?) : super(message, throwable)

    private companion object {
        const val serialVersionUID = -1767379341559591524L
    }
}
