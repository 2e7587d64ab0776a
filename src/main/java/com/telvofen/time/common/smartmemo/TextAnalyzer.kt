/*
 * Wraps a native analyzer that finds duration, client and matter matches in memo text. The
 * constructor builds lowercased copies of the client and matter lists in private arrays, and
 * analyzeText lowercases the input before passing it to the native analyze. findClient and
 * findMatter map ids back to the original entries. The native library loads once, when the class
 * is first initialized.
 */
package com.telvofen.time.common.smartmemo

import java.util.Locale

/**
 * Analyze the text and provide the matches for duration, clients and matters
 */
class TextAnalyzer(val clients: List<Validation>, val matters: List<Validation>) {

    /**
     * Client copies get an empty parentId, whatever the source entry holds.
     */
    private val lowerClients = clients.map { Validation(it.name.lowercase(Locale.getDefault()), it.id, "") }.toTypedArray()

    private val lowerMatters = matters.map { Validation(it.name.lowercase(Locale.getDefault()), it.id, it.parentId) }.toTypedArray()

    private val language: String = Locale.getDefault().language

    fun findClient(id: String): Validation? {
        return clients.firstOrNull { it.id.equals(id, ignoreCase = true) }
    }

    /**
     * Both the id and the parentId must match, ignoring case.
     */
    fun findMatter(id: String, parentId: String): Validation? {
        return matters.firstOrNull {
            it.id.equals(id, ignoreCase = true)
            && it.parentId.equals(parentId, ignoreCase = true)
        }
    }

    @Suppress("unused")
    private external fun analyze(text: String): Array<Match>

    fun analyzeText(text: String): Array<Match> {
        return analyze(text.lowercase(Locale.getDefault()))
    }

    companion object {
        init {
            System.loadLibrary("native-lib")
        }
    }
}
