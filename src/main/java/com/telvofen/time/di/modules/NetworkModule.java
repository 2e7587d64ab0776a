/*
 * Supplies the shared HttpTransport singleton.
 */
package com.telvofen.time.di.modules;

import com.telvofen.time.web.HttpTransport;
import com.telvofen.time.web.IHttpTransport;

public class NetworkModule {
	IHttpTransport provideHttpTransport() {
		return HttpTransport.getInstance();
	}
}
