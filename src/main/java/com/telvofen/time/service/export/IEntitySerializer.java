package com.telvofen.time.service.export;

/**
 * finalize takes a visitor, so it overloads rather than overrides Object.finalize and is never
 * called by the garbage collector.
 */
public interface IEntitySerializer {
	void serialize(Object object);

	void finalize(ISerializeVisitor visitor);
}
