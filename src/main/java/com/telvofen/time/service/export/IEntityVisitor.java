package com.telvofen.time.service.export;

/**
 * Receives each entity produced by an iterator or parser.
 */
public interface IEntityVisitor {
	void visit(Object object);
}
