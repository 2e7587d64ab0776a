/*
 * Checked exception without a message, signalling that no connection is available.
 */
package com.telvofen.common.login.Network;

public class NoConnectionError extends Exception {
}
