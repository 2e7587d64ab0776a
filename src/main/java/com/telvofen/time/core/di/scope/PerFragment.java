/*
 * A runtime-retained marker annotation with no elements; only its presence carries meaning.
 */
package com.telvofen.time.core.di.scope;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PerFragment {
}
