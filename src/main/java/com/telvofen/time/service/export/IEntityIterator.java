package com.telvofen.time.service.export;

/**
 * Walks a set of entities and passes each one to the given visitor.
 */
public interface IEntityIterator {
	void iterate(IEntityVisitor visitor);
}
