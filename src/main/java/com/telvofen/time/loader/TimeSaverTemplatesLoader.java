/*
 * Builds one list of time-saver items: those from entry templates first, followed by those from
 * entries.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.service.ServiceManager;

import java.util.List;

public class TimeSaverTemplatesLoader extends UiBaseLoader<List<TimeSaverEntry>> {
	private static final long serialVersionUID = -7080924050316019661L;

	public TimeSaverTemplatesLoader(Context context) {
		super(context);
	}

	@Override
	public List<TimeSaverEntry> loadInBackground() {
		List<TimeSaverEntry> timeSaverEntries = ServiceManager.getEntryTemplateService().getTimeSaverEntries();
		// Appends into the list the template service returned, so that list must be mutable.
		timeSaverEntries.addAll(ServiceManager.getEntryService().getTimeSaverEntries());
		return timeSaverEntries;
	}
}
