/*
 * A cause-only WebServiceException subtype, so its status code and error stream stay unset.
 */
package com.telvofen.time.core.exception;

public class ExclusionsSyncException extends WebServiceException {
    public ExclusionsSyncException(Throwable cause){
        super(cause);
    }
}
