/*
 * Picks the next free temporary identifier, a "$" followed by a number, for a new client or
 * matter. Both public methods collect the identifiers already held by temporary records through
 * the client and matter DAOs, then take one above the highest. The uniqueTempNumbersPerType
 * setting decides the pool. When it is on, clients and matters are counted separately, and matter
 * numbers are scoped to one associated client. When it is off, clients and unassociated matters
 * share one sequence.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.TempIdService;
import com.telvofen.time.utils.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TempIdServiceImpl extends AbstractDatabaseService implements TempIdService {

	private static final Logger LOG = Logger.getLogger(TempIdServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private TempIdServiceImpl() {
	}

	/**
	 * A DAO failure is handled and logged, and an empty list is returned, so these identifiers are
	 * left out of the count.
	 */
	private List<String> getTempClientIds() {
		try {
			List<String> ids = new ArrayList<>();
			for (Validation client : getDatabaseHelper().getClientDAO().getTempClientsWithIds()) {
				ids.add(client.getIdentifier());
			}
			return ids;
		}catch(Exception e) {
			ExceptionHandler.handleException(LOG, e);
			return Collections.emptyList();
		}
	}

	private List<String> getTempMatterIds(final Client associatedClient) {
		try {
			List<String> ids = new ArrayList<>();
			for (Validation matter : getDatabaseHelper().getMatterDAO().getTempMattersWithIds(associatedClient)) {
				ids.add(matter.getIdentifier());
			}
			return ids;
		}catch(Exception e) {
			ExceptionHandler.handleException(LOG, e);
			return Collections.emptyList();
		}
	}

	@Override
	public String getTempClientId() {
		List<String> ids = getTempClientIds();
		//temp id can be used for client and matter same time, check on uniqueness
		if (!SettingsService.uniqueTempNumbersPerType()) {
			//only get matter ids with null associated client
			//temp client does not have any temp matter
			ids.addAll(getTempMatterIds(null));
		}
		return nextTempId(ids);
	}

	@Override
	public String getTempMatterId(final Client associatedClient) {
		List<String> ids;
		if (SettingsService.uniqueTempNumbersPerType()) {
			//get ids by associated client
			ids = getTempMatterIds(associatedClient);
		} else {
			ids = getTempMatterIds(null);
			//get all client ids
			ids.addAll(getTempClientIds());
		}
		return nextTempId(ids);
	}

	private static final Pattern sTempIdPattern = Pattern.compile("^\\$\\d+$");

	/**
	 * Only identifiers that are "$" followed by digits count, and all others are ignored. Example:
	 * ["$3", "$10", "X7"] gives a maximum of 10 and returns "$11". An empty list returns "$1".
	 */
	private String nextTempId(final List<String> ids) {
		int maxId = 0;
		for (String id : ids) {
			if (sTempIdPattern.matcher(id).matches()) {
				int v = Integer.valueOf(id.substring(1));
				if (v > maxId) {
					maxId = v;
				}
			}
		}
		return "$" + Integer.toString(maxId + 1);
	}
}
