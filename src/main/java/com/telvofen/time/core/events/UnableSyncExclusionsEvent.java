/*
 * An empty event type with no fields, so it conveys meaning only by its class.
 */
package com.telvofen.time.core.events;

public class UnableSyncExclusionsEvent {
}
