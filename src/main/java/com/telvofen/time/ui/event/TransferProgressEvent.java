/*
 * Reports progress as two ints, the amount transferred and the total size; the receiver works out
 * any ratio, so 25 of 100 is a quarter.
 */
package com.telvofen.time.ui.event;

public class TransferProgressEvent {

    private int transferred;

    private int transferSize;

    public TransferProgressEvent(int transferred, int transferSize) {
        this.transferred = transferred;
        this.transferSize = transferSize;
    }

    public int getTransferred() {
        return transferred;
    }

    public int getTransferSize() {
        return transferSize;
    }

}
