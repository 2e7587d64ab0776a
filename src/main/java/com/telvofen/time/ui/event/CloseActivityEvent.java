/*
 * Has no fields; its type alone is the signal it carries.
 */
package com.telvofen.time.ui.event;

public class CloseActivityEvent {
}
