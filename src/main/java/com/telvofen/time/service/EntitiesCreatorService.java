/*
 * Declares the deserializers that turn JSON sync payloads into entities. Methods taking an
 * InputStream handle a whole payload, and most also declare SQLException, so callers must handle
 * database failures as well as parse errors. Methods taking a Jackson JsonParser work on a parser
 * the caller already drives and return one parsed entity, so the caller controls the parser's
 * position and lifetime.
 */
package com.telvofen.time.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.telvofen.time.core.model.SyncEntriesResult;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Contact;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.synchronization.callback.EntryParserListener;
import com.telvofen.time.synchronization.callback.ValidationParseListener;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Service for deserializing objects
 */
public interface EntitiesCreatorService {

    void parseCaptureJson(InputStream jsonInputStream) throws SQLException, IOException;

    void parsePendingCaptureJson(InputStream jsonInputStream) throws SQLException, IOException;

    Contact parseCapturedContact(JsonParser jp) throws IOException;

    /**
     * Returns a SyncEntriesResult. The overload on the next line takes the same stream and
     * cellular flag and adds an EntryParserListener.
     */
    SyncEntriesResult parseEntryJson(InputStream jsonInputStream, boolean syncOverCellular) throws SQLException, JsonParseException, IOException;

    SyncEntriesResult parseEntryJson(InputStream jsonInputStream, boolean syncOverCellular, EntryParserListener listener) throws SQLException, JsonParseException, IOException;

    /**
     * Takes an entry that is already built, not JSON, and returns nothing, so any effect lands on
     * the entry or in storage.
     */
    void handleClientMatterValidation(AbstractEntry entry);

    Entry parseEntry(JsonParser jp) throws JsonParseException, IOException;

    CapturedTime parseCapturedTime(JsonParser jp) throws IOException;

    ProposedEntry parseProposedEntry(JsonParser jp) throws IOException;

    /**
     * Three overloads: stream only, stream plus the cellular flag, and both plus a
     * ValidationParseListener.
     */
    void parseValidationJson(InputStream jsonInputStream) throws JsonParseException, IOException, SQLException;

    void parseValidationJson(InputStream jsonInputStream, boolean syncOverCellular) throws JsonParseException, IOException, SQLException;

    void parseValidationJson(InputStream jsonInputStream, boolean syncOverCellular, ValidationParseListener listener) throws JsonParseException, IOException, SQLException;

    /**
     * Takes an includeAll flag on each call. The stream-based parsers here take no such flag.
     */
    Narrative parseNarrative(JsonParser jp, boolean includeAll) throws JsonParseException, IOException;

    /**
     * Contacts and exclusions are read from whole streams. Both may throw SQLException, like the
     * other stream parsers.
     */
    void parseContacts(InputStream jsonInputStream) throws IOException, SQLException;

    void parseExclusions(InputStream jsonInputStream) throws JsonParseException, IOException, SQLException;

    EntryTemplate parseEntryTemplate(JsonParser jp) throws JsonParseException, IOException;
}
