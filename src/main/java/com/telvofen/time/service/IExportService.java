/*
 * Single export call, which may throw NoDataToExportException.
 */
package com.telvofen.time.service;

import com.telvofen.time.exception.NoDataToExportException;

public interface IExportService {

    void export() throws NoDataToExportException;

}
