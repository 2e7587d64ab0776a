package com.telvofen.time.service

import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.model.entity.UserFieldValue

import java.io.IOException
import java.io.InputStream
import java.sql.SQLException

/**
 * Service to parse search responses
 */
interface SearchService {
    /**
     * Parses server responses for search clients
     */
    @Throws(IOException::class)
    fun parseClientSearchJson(inputStream: InputStream): List<Client>

    /**
     * Parses server responses for search matters
     */
    @Throws(IOException::class)
    fun parseMatterSearchJson(inputStream: InputStream): List<Matter>

    /**
     * Parses server responses for search timekeepers
     */
    @Throws(IOException::class)
    fun parseTimekeeperSearchJson(inputStream: InputStream): List<Timekeeper>

    /**
     * Parses server responses for search udf
     */
    @Throws(IOException::class)
    fun parseUserFieldValueSearchJson(inputStream: InputStream): List<UserFieldValue>

    /**
     * Parses server responses for search narratives
     */
    @Throws(IOException::class, SQLException::class)
    fun parseNarrativeSearchJson(inputStream: InputStream): List<Narrative>
}
