/*
 * Streams a JSON object with Jackson and turns the arrays under the top-level fields "entries" and
 * "templates" into entry and template objects, handing each to the visitor as soon as it is built.
 * Before the visit, each object is marked unsynchronized and its id is normalized. Entries are
 * built with the creator service passed to the constructor, and templates with the one registered
 * in ServiceManager.
 */
package com.telvofen.time.service.export;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.EntitiesCreatorService;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.importData.IEntityParser;
import com.telvofen.time.synchronization.JsonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class StaticEntryJSONParser implements IEntityParser {

	private static final Logger LOG = Logger.getLogger(StaticEntryJSONParser.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private final EntitiesCreatorService entryCreatorService;

	public StaticEntryJSONParser(EntitiesCreatorService entryCreatorService) {
		this.entryCreatorService = entryCreatorService;
	}

	@Override
	public void parse(String path, InputStream stream, IEntityVisitor visitor) {
		try {
			JsonParser parser = JsonUtils.OBJECT_MAPPER.getFactory().createParser(stream);
			// Consumes the opening START_OBJECT so that the loop below starts on the first field
			// name.
			parser.nextToken();
			// Object loop
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				// nextToken returns null at end of input, which never equals END_OBJECT, so this
				// check is what ends the loop on truncated JSON.
				JsonToken token = parser.getCurrentToken();
				if (token == null) {
					LOG.error("ParseEntryJson token is null #1");
					break;
				}

				String currentFieldName = parser.getCurrentName();
				// Values of fields other than "entries" and "templates" are skipped whole,
				// nested values included.
				if ("entries".equals(currentFieldName)) {
					LOG.debug("Parsing entries");
					// Steps onto the array's START_ARRAY, so that each nextToken in the inner loop
					// lands on the start of an element.
					parser.nextToken();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						token = parser.getCurrentToken();
						if (token == null) {
							LOG.error("ParseEntryJson token is null #2");
							break;
						}

						// entry object
						AbstractEntry entry = entryCreatorService.parseEntry(parser);
						// Set to false whatever the JSON said, so every imported entry is handed
						// on as not synchronized.
						entry.setSynchronized(false);
						// normalize the id: strip braces, lower case
						entry.setId(entry.getId().replace("{", "").replace("}", "").toLowerCase());
						visitor.visit(entry);
					}
				} else if ("templates".equals(currentFieldName)) {
					LOG.debug("Parsing entry templates");
					parser.nextToken();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						token = parser.getCurrentToken();
						if (token == null) {
							LOG.error("ParseEntryJson token is null #3");
							break;
						}

						// template object
						AbstractEntry entry = ServiceManager.getEntitiesCreatorService().parseEntryTemplate(parser);
						entry.setSynchronized(false);
						// Same normalization as entries, so an id of "{AB-C1}" becomes "ab-c1".
						entry.setId(entry.getId().replace("{", "").replace("}", "").toLowerCase());
						visitor.visit(entry);
					}

				} else {
					parser.skipChildren();
				}
			}
			parser.close();
		} catch (IOException ex) {
			// An I/O or parse error ends the whole parse; objects already visited have already
			// been passed on.
			LOG.error(ex.getMessage(), ex);
		}
	}
}
