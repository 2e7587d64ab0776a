/*
 * Maps each validation status to a string resource for display; on success the server version text
 * is appended after the resource text with one space between them.
 */
package com.telvofen.time.login;

import android.content.Context;

import com.telvofen.common.login.Entities.ServerValidationResult;
import com.telvofen.time.R;

public class SimpleStringProvider implements ServerValidationStep.IStringProvider {
	private final Context context;


	public SimpleStringProvider(Context context) {
		this.context = context;
	}

	@Override
	public String getString(ServerValidationResult serverValidationResult) {
		switch (serverValidationResult.status) {
			case SUCCESS:
				return context.getString(R.string.server_version) + " " + serverValidationResult.message;
			case URL_IS_NOT_VALID:
				return context.getString(R.string.url_is_not_valid);
			case SERVER_IS_NOT_SUPPORTED:
				return context.getString(R.string.server_is_not_supported);
			// ERROR and CANT_CONNECT_TO_SERVER share the same message.
			case ERROR:
				return context.getString(R.string.can_t_connect_to_the_server);
			case CANT_CONNECT_TO_SERVER:
				return context.getString(R.string.can_t_connect_to_the_server);
			case NETWORK_IS_CURRENTLY_UNAVAILABLE:
				return context.getString(R.string.network_error);
		}
		// Any status not listed above, such as UNKNOWN, yields an empty string.
		return "";
	}
}
