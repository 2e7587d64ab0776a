/*
 * Runs a transfer supplied as a Callable and reports the outcome as a boolean.
 */
package com.telvofen.time.service;

import java.util.concurrent.Callable;

public interface TransferService {

	boolean transfer(Callable<Void> callable);
}
