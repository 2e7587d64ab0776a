/*
 * Streams a JSON object with Jackson and turns the narrative and private narrative entries of its
 * "validation" array into Narrative objects for the visitor. Each one is visited as soon as it is
 * read, so entries read before an IOException have already been delivered when the error is
 * logged. Top-level fields other than "validation" are skipped whole.
 */
package com.telvofen.time.service.importData;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.export.IEntityVisitor;
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl;
import com.telvofen.time.synchronization.JsonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class StaticNarrativeCodeJSONParser implements IEntityParser {
	private static final Logger LOG = Logger.getLogger(
			StaticNarrativeCodeJSONParser.class.getSimpleName(),
			TelvoFenLoggerFactory.getInstance());
	
	@Override
	public void parse(String ownerId, InputStream is, IEntityVisitor visitor) {
		try {
			JsonParser parser = JsonUtils.OBJECT_MAPPER.getFactory().createParser(is);
			parser.nextToken();// {
			while(parser.nextToken() != JsonToken.END_OBJECT) {
				// A null token means the input ended before the closing brace, so parsing stops.
				if (parser.getCurrentToken() == null) {
					LOG.error("ParseValidationJson token is null #1");
					return;
				}
				String fieldName = parser.getCurrentName();
				if ("validation".equals(fieldName)) {
					parser.nextToken(); // validations arrays
					
					while(parser.nextToken() != JsonToken.END_ARRAY) {
						parser.nextToken(); // fieldkey
						if (parser.getCurrentToken() == null) {
							LOG.error("ParseValidationJson token is null #2");
							break;
						}
						// A missing or non-text field key yields null, which matches neither type
						// and falls through to the skip branch.
						String fieldKey = parser.nextTextValue();
						LOG.debug("Parsing fieldkey: " + fieldKey);
						if(EntitiesCreatorServiceImpl.FieldKeyType.NARRATIVE.getValue().equalsIgnoreCase(fieldKey)) {
							// Both kinds are marked private and unsynchronized before visiting.
							// Only the flag passed to parseNarrative differs between them.
							final Narrative narrative = ServiceManager.getEntitiesCreatorService().parseNarrative(parser, false);
							narrative.setSynchronized(false);
							narrative.setPrivate(true);
							visitor.visit(narrative);
						} else if(EntitiesCreatorServiceImpl.FieldKeyType.PRIVATE_NARRATIVE.getValue().equalsIgnoreCase(fieldKey)) {
							final Narrative narrative = ServiceManager.getEntitiesCreatorService().parseNarrative(parser, true);
							narrative.setSynchronized(false);
							narrative.setPrivate(true);
							visitor.visit(narrative);
						} else {
							LOG.debug("Fieldkey not recognized: " + fieldKey);
							// Unknown entries are skipped field by field, jumping over nested
							// objects and arrays, up to the entry's closing brace.
							while(parser.nextToken() != JsonToken.END_OBJECT) {
								parser.nextValue();
								parser.skipChildren(); // value
							}
						}
					}
				} else if (fieldName != null) {
					parser.nextValue();
					parser.skipChildren();
				}
			}
		}
		catch(IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
