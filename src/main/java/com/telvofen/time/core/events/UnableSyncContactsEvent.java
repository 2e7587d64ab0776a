/*
 * A payload-free event class; subscribers react to its type alone because it carries no data.
 */
package com.telvofen.time.core.events;

public class UnableSyncContactsEvent {
}
