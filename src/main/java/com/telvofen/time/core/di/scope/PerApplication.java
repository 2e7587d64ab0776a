/*
 * A member-less annotation kept at runtime, so it stays readable through reflection.
 */
package com.telvofen.time.core.di.scope;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PerApplication {
}
