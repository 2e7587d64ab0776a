/*
 * Common contract for converting an input value of one type into an output value of another.
 */
package com.telvofen.time.ui.formatters

interface Formatter<I, O> {
    fun format(input: I): O
}
