/*
 * Serializes Entry objects into one text buffer, one entry per line with CRLF separators. On
 * finalize it hands the whole text to a visitor under the configured name.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.serializers.IEntrySerializer;

public class EntrySerializerWrapper implements IEntitySerializer {

	final StringBuilder result;
	private final String name;
	private final IEntrySerializer entrySerializer;

	public EntrySerializerWrapper(String name, IEntrySerializer entrySerializer) {
		this.result = new StringBuilder();
		this.name = name;
		this.entrySerializer = entrySerializer;
	}

	@Override
	public void serialize(Object object) {
		if (object instanceof Entry) {
			// The separator goes before every entry except the first, so for entries A and B the
			// text is A, CRLF, B, with no trailing break.
			if (result.length() > 0) {
				result.append("\r\n");
			}

			// The separator is appended before serialization, so a failing entry leaves an empty
			// line where it would have been.
			try {
				String entryString = entrySerializer.serialize((Entry) object);
				result.append(entryString);
			} catch (SerializationException se) {
				se.printStackTrace();
			}
		}
	}

	@Override
	public void finalize(ISerializeVisitor visitor) {
		// The buffer is not cleared, so each call passes all text gathered so far.
		visitor.visit(name, result.toString());
	}
}
