/*
 * A payload-free event that the lifecycle callbacks post to the default EventBus on every activity
 * resume.
 */
package com.telvofen.time.core.events;

public class ApplicationResumedEvent {
}
