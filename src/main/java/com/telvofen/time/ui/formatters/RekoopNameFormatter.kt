/*
 * Strips a leading prefix from a name: a leading dollar sign, or otherwise everything up to and
 * including the first dash.
 */
package com.telvofen.time.ui.formatters

class RekoopNameFormatter : Formatter<String, String> {
    override fun format(input: String): String {
        if (input.startsWith('$')) {
            return input.substring(1)
        } else if (input.contains('-')) {
            val startIndex = 0;
            val endIndex = input.indexOf('-')
            // Removes indices 0 through the first dash, so "ab - cd" (dash at 3) becomes " cd",
            // trimmed to "cd".
            return input.replaceRange(startIndex, endIndex + 1, "").trim()
        }

        return input;
    }
}
