package com.telvofen.time.service.export;

/**
 * Receives finished serialized text together with the path it belongs under.
 */
public interface ISerializeVisitor {
	void visit(String path, String data);
}
