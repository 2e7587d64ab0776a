package com.telvofen.time.service.export;

/**
 * Handles one entity received as a plain Object; the shown implementations act only on the types
 * they recognize.
 */
public interface IEntityProcessor {
	void process(Object object);
}
