/*
 * Reads a JSON object whose "validation" array holds narrative objects, stores each public or
 * private narrative only when it is not already in the database, and appends the newly stored ones
 * to the caller's list. The parser must sit just before the root object. Other top-level fields
 * are skipped whole. Each array element names its kind in its first field, and the service's
 * narrative parser then reads the rest of that element. The list is filled in place, and the
 * result is always null.
 */
package com.telvofen.time.synchronization

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.telvofen.time.core.model.entity.Narrative
import java.io.IOException
import java.sql.SQLException
import java.util.concurrent.Callable

internal class NarrativeSearchJsonCallable(val parser: JsonParser, val narratives: ArrayList<Narrative>, val service: EntitiesCreatorServiceImpl) : Callable<Void> {
    @Throws(IOException::class, SQLException::class)
    override fun call(): Void? {
        // Moves onto the root START_OBJECT so that the loop below starts at the root's first field
        // name.
        parser.nextToken()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            // A null token means the input ended before the closing brace, so the loop stops here.
            if (parser.currentToken == null) {
                EntitiesCreatorServiceImpl.LOG.error("ParseNarrativeSearchJson token is null #1")
                break
            }

            val fieldName = parser.currentName
            if ("validation" == fieldName) {
                parser.nextToken()
                while (parser.nextToken() !== JsonToken.END_ARRAY) {
                    // The first token of an element is its START_OBJECT. This step reaches the
                    // element's first field name, and nextTextValue then reads that field's string
                    // as the kind key.
                    parser.nextToken()
                    if (parser.currentToken == null) {
                        EntitiesCreatorServiceImpl.LOG.error("ParseNarrativeSearchJson token is null #2")
                        break
                    }

                    parser.currentName
                    val fieldKey: String = parser.nextTextValue()

                    if (EntitiesCreatorServiceImpl.FieldKeyType.NARRATIVE.value.equals(fieldKey, ignoreCase = true)) {
                        val narrative = service.parseNarrative(parser, false)
                        val createdNarrative: Narrative = service.databaseHelper.narrativeDAO.createIfNotExists(narrative)
                        // Only narratives that were actually inserted are collected
                        if (narrative === createdNarrative) {
                            narratives.add(narrative)
                        }
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.PRIVATE_NARRATIVE.value.equals(fieldKey, ignoreCase = true)) {
                        val narrative = service.parseNarrative(parser, true)
                        val createdNarrative: Narrative = service.databaseHelper.narrativeDAO.createIfNotExists(narrative)
                        // Same identity test as in the public branch: a narrative counts as new
                        // only when the DAO returns the very instance passed in.
                        if (narrative === createdNarrative) {
                            narratives.add(narrative)
                        }
                    } else {
                        // Skip to the end of an unsupported validation object
                        while (parser.nextToken() !== JsonToken.END_OBJECT) {
                        }
                    }
                }
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }

        return null
    }
}
