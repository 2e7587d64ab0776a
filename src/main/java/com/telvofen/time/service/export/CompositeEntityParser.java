/*
 * Routes a package entry to the parser registered under exactly the same path; paths with no
 * parser are ignored, and adding a path twice replaces its parser.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.service.importData.IEntityParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CompositeEntityParser implements IEntityParser {

	final HashMap<String, IEntityParser> parsers;

	public CompositeEntityParser() {
		this.parsers = new HashMap<String, IEntityParser>();
	}

	public CompositeEntityParser add(String path, IEntityParser parser) {
		parsers.put(path, parser);
		return this;
	}

	@Override
	public void parse(String path, InputStream stream, IEntityVisitor visitor) {
		// Scans every entry instead of calling get, but HashMap keys are unique, so at most one
		// parser ever receives the stream.
		for (Map.Entry<String, IEntityParser> parser : parsers.entrySet()) {
			if (path.equals(parser.getKey())) {
				parser.getValue().parse(path, stream, visitor);
			}
		}
	}
}
