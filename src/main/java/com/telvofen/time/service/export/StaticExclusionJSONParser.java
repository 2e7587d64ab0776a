/*
 * Reads the whole stream into a string and passes each exclusion that JsonUtils parses from it to
 * the visitor.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.importData.IEntityParser;
import com.telvofen.time.synchronization.JsonUtils;
import com.telvofen.time.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class StaticExclusionJSONParser implements IEntityParser {

	private static final Logger LOG = Logger.getLogger(StaticEntryJSONParser.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	@Override
	public void parse(String path, InputStream stream, IEntityVisitor visitor) {
		String json;
		try {
			// Unlike the entry parser, this buffers the full input before parsing; if reading
			// fails, the error is logged and no exclusion is visited.
			json = StringUtils.readAll(stream);
			for (Exclusion exclusion : JsonUtils.parsePendingExclusions(json)) {
				visitor.visit(exclusion);
			}
		} catch (IOException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
}
