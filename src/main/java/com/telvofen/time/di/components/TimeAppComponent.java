/*
 * Application-scoped graph exposing the application Context.
 */
package com.telvofen.time.di.components;

import android.content.Context;

import com.telvofen.time.TelvofenTimeApp;
import com.telvofen.time.core.di.scope.PerApplication;

@PerApplication
public interface TimeAppComponent {

	void inject(TelvofenTimeApp timeApp);

	Context context();

}
