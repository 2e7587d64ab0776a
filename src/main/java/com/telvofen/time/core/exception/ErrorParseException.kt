package com.telvofen.time.core.exception

/**
 * Failed to parse the error
 */
class ErrorParseException(stringToParse: String) : Exception("Failed to parse error in $stringToParse")
