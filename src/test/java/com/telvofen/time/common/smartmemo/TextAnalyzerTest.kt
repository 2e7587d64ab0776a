/*
 * Checks how TextAnalyzer reads a free-text memo against known clients and matters, each given as
 * name, id and parent id. analyzeText returns typed matches with their text, position, ids, and
 * for durations a value in minutes and a validity flag. The second test covers duration formats,
 * an out-of-range duration and names that appear only inside longer words.
 */
package com.telvofen.time.common.smartmemo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextAnalyzerTest {
    /**
     * A matter's third field is its client's id, which comes back as the match's parentId.
     */
    private val analyzer = TextAnalyzer(
        listOf(Validation("Acme Corp", "C1", ""), Validation("Globex", "C2", "")),
        listOf(Validation("Merger", "M1", "C1"), Validation("Audit", "M2", "C2"))
    )

    @Test
    fun a_memo_is_read_into_client_matter_and_duration() {
        val matches = analyzer.analyzeText("Call with ACME corp about the merger, 1h 30m")

        val client = matches.single { it.type == Match.Type.Client }
        assertEquals("C1", client.id)
        // The character offset of the client name: "Call with " is 10 characters, and the
        // upper-case spelling still matches.
        assertEquals(10, client.index)
        val matter = matches.single { it.type == Match.Type.Matter }
        assertEquals("M1" to "C1", matter.id to matter.parentId)
        val duration = matches.single { it.type == Match.Type.Duration }
        assertEquals("1h 30m", duration.text)
        // One hour and 30 minutes gives 90.
        assertEquals(90f, duration.value, 0.001f)
        assertTrue(duration.isValid)
        // The matches come in the order their text occurs in the memo.
        assertEquals(listOf(Match.Type.Client, Match.Type.Matter, Match.Type.Duration), matches.map { it.type })
    }

    @Test
    fun durations_read_their_units_and_names_match_whole_words_only() {
        assertEquals(45f, analyzer.analyzeText("45 min").single().value, 0.001f)
        // Hours and minutes with a colon: 2 × 60 + 15 = 135; the word after it adds no match.
        assertEquals(135f, analyzer.analyzeText("2:15 review").single().value, 0.001f)
        // 30 hours is still read as a duration, but one that isn't valid.
        assertFalse(analyzer.analyzeText("30 hours").single().isValid)
        // Names inside longer words don't match, and a number with no time unit isn't a duration.
        assertTrue(analyzer.analyzeText("globexian audits, 2 apples").isEmpty())
    }
}
