/*
 * Contract for reading entities from a stream and handing each one to a visitor.
 */
package com.telvofen.time.service.importData;

import com.telvofen.time.service.export.IEntityVisitor;

import java.io.InputStream;

public interface IEntityParser {
	void parse(
			String ownerId,
			InputStream is,
			IEntityVisitor visitor);
}
