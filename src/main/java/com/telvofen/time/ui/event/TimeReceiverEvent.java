package com.telvofen.time.ui.event;

/**
 * Ивент, обозначает, что TimeReceiver отработал
 */
public class TimeReceiverEvent {
}
