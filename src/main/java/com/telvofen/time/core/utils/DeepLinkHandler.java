/*
 * Extracts server connection data from an incoming Intent and, for a user not yet logged in, saves
 * it to preferences. A VIEW intent supplies url and dbalias query parameters. Otherwise a
 * parcelled ServerData extra replaces the held object, which getServerData returns.
 */
package com.telvofen.time.core.utils;

import android.content.Intent;
import android.net.Uri;

import com.telvofen.time.core.entity.ServerData;

public class DeepLinkHandler {

	private ServerData serverData = new ServerData();
	
	public void processIntent(PreferencesManager pm, Intent i) {
		String action = i.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = i.getData();
			String url = uri.getQueryParameter("url");
			String dbAlias = uri.getQueryParameter("dbalias");
			serverData.setUrl(url);
			serverData.setDbAlias(dbAlias);

			// Preferences change only before login and when a url was given; an empty alias leaves
			// the stored alias as it is.
			if(!pm.isLoggedIn() && serverData.getUrl() != null) {
				pm.putBaseUrl(serverData.getUrl());
				if(!TextUtils.isEmpty(serverData.getDbAlias())) {
					pm.putDatabaseAlias(serverData.getDbAlias());
				}
			}
		} else if (i.hasExtra("ServerData")) {
			ServerData sd = (ServerData)i.getParcelableExtra("ServerData"); 
			serverData = sd;
		}
	}

	public ServerData getServerData() {
		return serverData;
	}
}
