/*
 * Hands out an output stream for each named path inside a package being built.
 */
package com.telvofen.time.service.export;

import java.io.OutputStream;

public interface IDataPackage {
	OutputStream streamFor(String path);
}
