package com.telvofen.time.ui.event.synchronization;

import com.telvofen.time.core.model.SyncResult;

/**
 * Event with synchronization result is posted. <br>
 * uses for inform UI after synchronization
 */
public class SynchronizationCompleteEvent {
    private Exception exception;
    private SyncResult result;
    /**
     * Carried to listeners so they can choose whether to display the result; it defaults to false,
     * so it must be set explicitly to show anything.
     */
    private boolean showSyncResult;
    private String additionalMeessage;

    /**
     * Gets exception.
     * 
     * @return the exception happened during data synchronization
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Sets exceptions.
     * 
     * @param exception
     *            the exception
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Helper function that is used to simplify call in event listeners
     * 
     * @return true - if data synchronization was successful, false - otherwise
     */
    public boolean succeed() {
        // Success is judged only by the absence of an exception; a non-null result does not count,
        // and a result set alongside an exception still reports failure.
        return exception == null;
    }

    public SyncResult getResult() {
        return result;
    }

    public void setResult(SyncResult result) {
        this.result = result;
    }

    public boolean isShowSyncResult() {
        return showSyncResult;
    }

    public void setShowSyncResult(boolean showSyncResult) {
        this.showSyncResult = showSyncResult;
    }

    public String getAdditionalMeessage() {
        return additionalMeessage;
    }

    public void setAdditionalMeessage(String additionalMeessage) {
        this.additionalMeessage = additionalMeessage;
    }
}
