package com.telvofen.time.service.export;

import java.io.InputStream;

/**
 * Receives each package entry as its path plus an open input stream.
 */
public interface IPackageVisitor {
	void visit(String path, InputStream stream);
}
