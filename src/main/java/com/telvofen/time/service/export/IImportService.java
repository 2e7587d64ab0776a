package com.telvofen.time.service.export;

/**
 * Runs one import from start to finish.
 */
public interface IImportService {
	void performImport();
}
