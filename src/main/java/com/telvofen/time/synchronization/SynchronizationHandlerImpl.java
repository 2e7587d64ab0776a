/*
 * Runs one synchronization pass against the server, choosing its steps from a bit mask of flags
 * and reporting progress to an optional listener. Each step reads pending local data through the
 * service manager, turns it into JSON, posts it with the injected HTTP transport and hands the
 * response stream to the entities creator service to parse and store. The steps run in a fixed
 * order: new validations, entry sync, walled entry fetch, captured time with contacts and
 * exclusions, then validations for entries. Entry counts and capture-side failures are collected
 * in a SyncResult, while token, authorization and validation errors abort the pass.
 */
package com.telvofen.time.synchronization;

import android.content.Context;

import com.telvofen.time.core.exception.CaptureNotFoundException;
import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.ContactsSyncException;
import com.telvofen.time.core.exception.ExclusionsSyncException;
import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException;
import com.telvofen.time.core.exception.InvalidValidationsException;
import com.telvofen.time.core.exception.UnauthorizedAccessException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.NetworkResponse;
import com.telvofen.time.core.model.ServerCapabilitiesData;
import com.telvofen.time.core.model.SyncEntriesResult;
import com.telvofen.time.core.model.SyncResult;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.AppUI;
import com.telvofen.time.core.utils.BitwiseUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.handlers.BaseEntriesSynchronizationHandler;
import com.telvofen.time.ui.event.MobileSettingChangedEvent;
import com.telvofen.time.ui.utils.CustomColorService;
import com.telvofen.time.utils.EntryUtils;
import com.telvofen.time.utils.ExceptionHandler;
import com.telvofen.time.utils.comment.strategy.CommentStrategy;
import com.telvofen.time.utils.comment.strategy.CommentStrategySupplier;
import com.telvofen.time.web.IHttpTransport;
import com.telvofen.time.web.Methods;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public final class SynchronizationHandlerImpl extends SynchronizationHandler {

	private static final Logger LOG = Logger.getLogger(SynchronizationHandlerImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
	/**
	 * Every request in this class goes through this transport;
	 * SynchronizationHandlerImpl_MembersInjector fills it in, and it must be set before any
	 * synchronize or reload call.
	 */
	@Inject
	IHttpTransport httpTransport;

	@Override
	protected SyncResult synchronize(Context context, PreferencesManager preferencesManager, ServerCapabilitiesData data, int flags) throws
			UnauthorizedAccessException, ConnectionException, InvalidValidationsException, ExpiredAuthenticationTokenException {
		// With no listener, the progress values below are still computed, but each notify call
		// does nothing.
		return synchronize(context, preferencesManager, data, flags, null);
	}

	@Override
	protected SyncResult synchronize(Context context, PreferencesManager preferencesManager, ServerCapabilitiesData data, int flags,
	                                 SyncProgressListener listener)
			throws UnauthorizedAccessException, ConnectionException, InvalidValidationsException, ExpiredAuthenticationTokenException {

		// Only the entry and capture steps change this result; every other field keeps its
		// SyncResult default.
		SyncResult result = new SyncResult();

		// Without a listener the 0 to 100 range is split into four steps of 25, so messages would
		// fall at 0, 25, 50, 75 and finally 100.
		int endProgressPosition = 100, startProgressPosition = 0, progressStep = 25;

		if (listener != null) {
			startProgressPosition = listener.getStartProgressPosition();
			endProgressPosition = listener.getLastProgressPosition();
			// This is integer division. A listener range of 20 to 100 gives a step of 20, with
			// messages at 20, 40, 60, 80 and 100. A range of 0 to 10 gives a step of 2, so the
			// last jump is from 6 to 10.
			progressStep = (endProgressPosition - startProgressPosition) / 4;
		}

		// Flag 2 runs first, so the mobile entry day limit that synchronizeEntries reads already
		// reflects the validation data parsed here.
		if (BitwiseUtils.hasFlag(2, flags)) {
			notify(listener, "Getting new validations...", startProgressPosition);
			getNewValidations();
		}

		if (BitwiseUtils.hasFlag(1, flags)) {
			notify(listener, "Synchronizing entries..", startProgressPosition + progressStep);
			SyncEntriesResult entriesResult = synchronizeEntries(data);
			// A null result means synchronizeEntries handled an unexpected exception itself; the
			// entry fields of the result then stay unset.
			if (entriesResult != null) {
				result.setReleasedEntries(entriesResult.released);
				result.setUnreleasedEntries(entriesResult.unreleased);
				result.setEntryOutOfTimeDaysExist(entriesResult.entryOutOfTimeDaysExist);
			}
		}

		if (BitwiseUtils.hasFlag(8, flags)) {
			getEntries(data.isSingleInterval());
		}

		/* Sync captured time if required */
		if (BitwiseUtils.hasFlag(16, flags) && SettingsService.showCaptureForTimekeeper()) {
			// This block runs only when flag 16 is set and the timekeeper capture setting is on.
			notify(listener, String.format("%s %s...", TranslationService.getTranslation(Translations.UPDATING),
					TranslationService.getTranslation(Translations.CAPTURED_TIME)), startProgressPosition + progressStep * 2);
			LOG.info("SYNC: before contacts synchronization: "+( data.isCaptureExclusion() ) +" "+( data.isCaptureContactExclusion())  );
			// Contacts are synchronized only when both isCaptureExclusion and
			// isCaptureContactExclusion are true. Their failures are recorded in the result
			// instead of stopping the pass, but an expired token still propagates out of
			// synchronize.
			if (data.isCaptureExclusion() && data.isCaptureContactExclusion()) {
				try {
					synchronizeContacts(preferencesManager);
					LOG.info("SYNC: after contacts synchronization");
				} catch (ContactsSyncException e) {
					LOG.info("SYNC: contacts synchronization error");
					result.setSyncContactsSuccessful(false);
				} catch (CaptureNotFoundException e) {
					LOG.info("SYNC: contacts synchronization not found");
					result.setSyncContactsNotFound(true);
				}
			}

			// Exclusions need only isCaptureExclusion. As with contacts, a 500, 527 or 528 status
			// marks the sync unsuccessful and a 404 marks it not found.
			if (data.isCaptureExclusion()) {
				try {
					synchronizeExclusions(preferencesManager);
					LOG.info("SYNC: after exclusions synchronization");
				} catch (ExclusionsSyncException e) {
					LOG.info("SYNC: exclusions synchronization error");
					result.setSyncExclusionSuccessful(false);
				} catch (CaptureNotFoundException e) {
					LOG.info("SYNC: exclusions synchronization not found");
					result.setSyncExclusionNotFound(true);
				}
			}

			// Captured time is sent even when contacts or exclusions failed. Its connection and
			// not-found failures are only logged and leave no trace in the result.
			try {
				synchronizeCapture();
			} catch (ConnectionException | CaptureNotFoundException e) {
				LOG.warn("SynchronizeCapture request is fail!");
			}
		}

		// Flag 4 runs last, after entries and captured time have been stored locally by the
		// earlier steps.
		if (BitwiseUtils.hasFlag(4, flags)) {
			notify(listener, "Getting validations for entries..", startProgressPosition + progressStep * 3);
			getValidationsForEntries();
		}

		// The completion message is posted at the listener's last position whatever flags were
		// set, so a listener reaches the end even if no step ran.
		notify(listener, "Synchronization complete", endProgressPosition);

		return result;
	}

	/**
	 * Rebuilds validation data: the settings, translation and custom colour caches are cleared,
	 * narratives are sent with -1 where getNewValidations passes sync parameter 1, the parse gets
	 * an extra true argument, and walled entries are fetched again. Errors map as in the other
	 * steps: token, authorization and validation exceptions pass through, web service and I/O
	 * failures become ConnectionException, and anything else is handled and swallowed.
	 */
	@Override
	protected void reloadValidations(boolean isSingleInterval) throws ExpiredAuthenticationTokenException, UnauthorizedAccessException, ConnectionException, InvalidValidationsException {
		LOG.debug("Reloading validations...");
		try {
			SettingsService.clearCache();
			AppUI.instance().getTranslationsProvider().clearCache();
			CustomColorService.getInstance().clear();

			String json = JsonUtils.getNarrativesJson(-1L,
					ServiceManager.getNarrativeService().getNarrativesForSync());

			LOG.debug("JSON: " + json);
			NetworkResponse networkResponse = httpTransport.executeRequest(Methods.SYNCHRONIZE_VALIDATION, json);

			ServiceManager.getEntitiesCreatorService().parseValidationJson(networkResponse.getResponseStream(), true);
			CustomColorService.getInstance().clear();

			getEntries(isSingleInterval);

		} catch (ExpiredAuthenticationTokenException | UnauthorizedAccessException | InvalidValidationsException e) {
			// Rethrowing these unchanged keeps authentication and validation problems from being
			// reported as connection errors.
			throw e;
		} catch (WebServiceException | IOException e) {
			LOG.warn(e.getMessage());
			throw new ConnectionException(e);
		} catch (Exception e) {
			// Any other failure is logged through ExceptionHandler and the method returns normally
			// with the caches already cleared.
			ExceptionHandler.handleException(LOG, e);
		}
	}

	/**
	 * Sends all locally pending entries and templates and stores the server's answer, wrapping the
	 * exchange with the registered handlers. Each handler is initialised, then given the outgoing
	 * lists, then the saved lists from the response, then finalized. Returns null only when an
	 * unexpected exception was handled here.
	 */
	private SyncEntriesResult synchronizeEntries(ServerCapabilitiesData data) throws ConnectionException, UnauthorizedAccessException,
			InvalidValidationsException, ExpiredAuthenticationTokenException {
		LOG.debug("Synchronizing entries...");

		for (BaseEntriesSynchronizationHandler handler : handlers) {
			handler.init();
		}

		SyncEntriesResult result;

		try {
			boolean isEntryOutOfTimeDaysExist = false;
			List<Entry> entriesForSync = ServiceManager.getEntryService().getEntriesForSync(data.isSingleInterval());
			// With 7 mobile entry days, the cutoff is local midnight seven days before today. Any
			// pending entry timed earlier than that sets the flag, which is later copied onto the
			// parse result.
			if (EntryUtils.getTheOldestTime(entriesForSync) < LocalDate.now().minusDays(SettingsService.getMobileTimEntryDays()).toDate().getTime()) {
				isEntryOutOfTimeDaysExist = true;
			}

			List<EntryTemplate> entryTemplatesForSync = ServiceManager.getEntryTemplateService().getEntryTemplatesForSync(data.isSingleInterval());
			CommentStrategy strategy = CommentStrategySupplier.getStrategy();
			String field = SettingsService.getCommentField();
			boolean allowReturn = SettingsService.allowReturns();
			// The comment strategy rewrites each entry's and template's comment using the
			// configured field and whether returns are allowed. It runs before the handlers
			// receive the lists, so they see the rewritten entries.
			Consumer<GenericEntry> beforeSending = entry -> strategy.beforeSending(entry, field, allowReturn);
			entriesForSync.forEach(beforeSending);
			entryTemplatesForSync.forEach(beforeSending);

			// Handlers receive the same list instances that are serialized below.
			for (BaseEntriesSynchronizationHandler handler : handlers) {
				handler.setBeforeEntries(entriesForSync);
				handler.setBeforeEntryTemplates(entryTemplatesForSync);
			}
			boolean single = data.isSingleInterval();
			// The single interval value goes into both the request JSON and parseEntryJson, so
			// sending and parsing use the same interval mode.
			String json = JsonUtils.getSyncEntriesJson(ServiceManager.getSyncParameterService().getSyncParameterById(2),
					entriesForSync, entryTemplatesForSync, strategy.isModern(), single);
			LOG.debug("JSON: " + json);

			NetworkResponse networkResponse = httpTransport.executeRequest(Methods.SYNCHRONIZE_ENTRIES, json);
			result = ServiceManager.getEntitiesCreatorService().parseEntryJson(networkResponse.getResponseStream(), single);
			result.entryOutOfTimeDaysExist = isEntryOutOfTimeDaysExist;

			// Handlers reach the after-setters and finalize only when both the request and the
			// parse succeed; on any exception they keep only their before lists.
			for (BaseEntriesSynchronizationHandler handler : handlers) {
				handler.setAfterEntries(result.savedEntries);
				handler.setAfterEntryTemplates(result.savedEntryTemplates);
				handler.finalize();
			}

		} catch (ExpiredAuthenticationTokenException | UnauthorizedAccessException | InvalidValidationsException e) {
			throw e;
		} catch (WebServiceException | IOException e) {
			LOG.warn(e.getMessage());
			throw new ConnectionException(e);
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
			// Returning null tells synchronize to leave the entry fields of its result unset.
			return null;
		}

		return result;
	}

	/**
	 * Downloads validation data and detects whether the server changed the mobile entry or capture
	 * day limits. Both limits are read before the request and compared after the parse. A
	 * MobileSettingChangedEvent is posted on the default EventBus only when at least one limit
	 * differs, and it carries which one changed.
	 */
	private void getNewValidations() throws ExpiredAuthenticationTokenException, UnauthorizedAccessException, InvalidValidationsException, ConnectionException {

		LOG.debug("Getting new validations...");

		try {
			//Old values
			int oldValuesForEntryDays = SettingsService.getMobileTimEntryDays();
			int oldValuesForCaptureDays = SettingsService.getMobileTimeCaptureDays();

			String json = JsonUtils.getNarrativesJson(ServiceManager.getSyncParameterService().getSyncParameterById(1),
					ServiceManager.getNarrativeService().getNarrativesForSync());
			LOG.debug("JSON: " + json);
			NetworkResponse networkResponse = httpTransport.executeRequest(Methods.SYNCHRONIZE_VALIDATION, json);

			ServiceManager.getEntitiesCreatorService().parseValidationJson(networkResponse.getResponseStream());
			CustomColorService.getInstance().clear();

			boolean isOneOrMoreSettingsChanged;
			boolean isEntryDaysChanged = oldValuesForEntryDays != SettingsService.getMobileTimEntryDays();
			boolean isCaptureDaysChanged = oldValuesForCaptureDays != SettingsService.getMobileTimeCaptureDays();

			isOneOrMoreSettingsChanged = isEntryDaysChanged || isCaptureDaysChanged;

			// For example, entry days of 30 before and 14 after, with capture days unchanged, post
			// an event built with true and false.
			if (isOneOrMoreSettingsChanged)
				EventBus.getDefault().post(new MobileSettingChangedEvent(isEntryDaysChanged, isCaptureDaysChanged));
		} catch (ExpiredAuthenticationTokenException | UnauthorizedAccessException | InvalidValidationsException e) {
			throw e;
		} catch (WebServiceException | IOException e) {
			LOG.warn(e.getMessage());
			throw new ConnectionException(e);
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		}
	}

	/**
	 * Sends the ids of entries and proposed entries whose validations are not synchronized and
	 * parses the validations returned. A null or empty array counts as nothing to send, and when
	 * both are empty no request is made.
	 */
	private void getValidationsForEntries() throws ExpiredAuthenticationTokenException, ConnectionException, UnauthorizedAccessException, InvalidValidationsException {
		LOG.debug("Getting validations for entries...");

		try {
			String[][] entriesForValidationData = ServiceManager.getEntryService().getEntriesDataWhereValidationsNotSynchronized();
			String[][] proposedEntriesForValidationData = ServiceManager.getProposedEntryService().getProposedEntriesIdsWhereValidationsNotSynchronized();

			boolean hasEntries = entriesForValidationData != null && entriesForValidationData.length > 0;
			boolean hasProposedEntries = proposedEntriesForValidationData != null && proposedEntriesForValidationData.length > 0;

			if (hasEntries || hasProposedEntries) {
				String json = JsonUtils.getJsonForValidationIds(entriesForValidationData, proposedEntriesForValidationData);
				LOG.debug("JSON: " + json);

				NetworkResponse networkResponse = httpTransport.executeRequest(Methods.GET_VALIDATION_FOR_ENTRIES, json);
				ServiceManager.getEntitiesCreatorService().parseValidationJson(networkResponse.getResponseStream());

				// Clients and matters are marked synchronized only after the response is parsed,
				// so a failed request leaves them pending for the next pass. Each array is marked
				// only if it had rows.
				if (hasEntries) {
					ServiceManager.getClientService().setClientsSynchronized(entriesForValidationData);
					ServiceManager.getMatterService().setMattersSynchronized(entriesForValidationData);
				}

				if (hasProposedEntries) {
					ServiceManager.getClientService().setClientsSynchronized(proposedEntriesForValidationData);
					ServiceManager.getMatterService().setMattersSynchronized(proposedEntriesForValidationData);
				}
			}
		} catch (ExpiredAuthenticationTokenException | UnauthorizedAccessException | InvalidValidationsException e) {
			throw e;
		} catch (WebServiceException | IOException e) {
			LOG.warn(e.getMessage());
			throw new ConnectionException(e);
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		}
	}

	/**
	 * Sends pending proposed entries and captured times with sync parameter 3 and parses the
	 * returned capture data. A 404 Not Found becomes CaptureNotFoundException; other web service
	 * statuses and I/O errors become ConnectionException.
	 */
	private void synchronizeCapture() throws ExpiredAuthenticationTokenException, ConnectionException,
			InvalidValidationsException, CaptureNotFoundException {

		LOG.debug("Synchronizing capture...");

		try {
			List<ProposedEntry> proposedEntriesForSync = ServiceManager.getProposedEntryService().getProposedEntriesForSync();
			List<CapturedTime> capturedTimesForSync = ServiceManager.getCapturedTimeService().getCapturedTimesForSync();

			String json = JsonUtils.getSynchronizeCapturedJson(
					ServiceManager.getSyncParameterService().getSyncParameterById(3),
					proposedEntriesForSync, capturedTimesForSync);
			LOG.debug("JSON: " + json);
			NetworkResponse networkResponse = httpTransport.executeRequest(Methods.SYNCHRONIZE_CAPTURE, json);

			ServiceManager.getEntitiesCreatorService().parseCaptureJson(networkResponse.getResponseStream());

		} catch (ExpiredAuthenticationTokenException | InvalidValidationsException e) {
			throw e;
		} catch (WebServiceException e) {
			if (e.getStatusCode() == 404) {
				LOG.warn(e);
				throw new CaptureNotFoundException(e);
			} else {
				LOG.warn(e.getMessage());
				throw new ConnectionException(e);
			}
		} catch (IOException e) {
			LOG.warn(e.getMessage());
			throw new ConnectionException(e);
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		}
	}

	/**
	 * Sends the local exclusions not yet synchronized, or an empty list when a forced update is
	 * due. A forced update is due when the server capabilities were reset after the last forced
	 * exclusions sync, and the new timestamp is stored before the request is sent.
	 */
	private void synchronizeExclusions(PreferencesManager preferencesManager) throws ExpiredAuthenticationTokenException, ExclusionsSyncException, CaptureNotFoundException {
		LOG.debug("Synchronizing exclusions...");

		try {
			List<Exclusion> notSynchronizedExcludesForSync = ServiceManager.getProposedEntryService().getExclusionsForSync();
			boolean isNeedToForceUpdate = preferencesManager.getServerCapabilitiesLastReset() > preferencesManager.getLastForcedExclusionsSync();

			if (!notSynchronizedExcludesForSync.isEmpty() || isNeedToForceUpdate) {
				preferencesManager.setLastForcedExclusionsSync(System.currentTimeMillis());

				String excludesJson = JsonUtils.getSyncExcludesJson(notSynchronizedExcludesForSync);
				LOG.debug("JSON: " + excludesJson);
				NetworkResponse networkResponse = httpTransport.executeRequest(Methods.ADD_CAPTURE_EXCLUSION, excludesJson);

				ServiceManager.getEntitiesCreatorService().parseExclusions(networkResponse.getResponseStream());
			}
		} catch (ExpiredAuthenticationTokenException e) {
			throw e;
		} catch (WebServiceException e) {
			LOG.warn(e);
			// A 500, 527 or 528 status becomes ExclusionsSyncException and a 404 becomes
			// CaptureNotFoundException; any other status is only logged and the method returns
			// normally.
			if (e.getStatusCode() == 500 || e.getStatusCode() == 527 || e.getStatusCode() == 528) {
				throw new ExclusionsSyncException(e);
			} else if (e.getStatusCode() == 404) {
				throw new CaptureNotFoundException(e);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		}
	}

	/**
	 * Requests contacts changed since the stored contacts last-update value and parses them.
	 * Status codes map as in synchronizeExclusions, while any other exception is only logged as a
	 * warning.
	 */
	private void synchronizeContacts(PreferencesManager preferencesManager) throws ExpiredAuthenticationTokenException, ContactsSyncException, CaptureNotFoundException {
		LOG.debug("Synchronizing contacts...");

		try {
			String json = JsonUtils.getSyncContactsJson(preferencesManager.getContactsLastUpdate());
			LOG.debug("JSON: " + json);
			NetworkResponse networkResponse = httpTransport.executeRequest(Methods.SYNCHRONIZE_CONTACTS, json);
			ServiceManager.getEntitiesCreatorService().parseContacts(networkResponse.getResponseStream());
		} catch (ExpiredAuthenticationTokenException e) {
			throw e;
		} catch (WebServiceException e) {
			LOG.warn(e);
			if (e.getStatusCode() == 500 || e.getStatusCode() == 527 || e.getStatusCode() == 528) {
				throw new ContactsSyncException(e);
			} else if (e.getStatusCode() == 404) {
				throw new CaptureNotFoundException(e);
			}
		} catch (Exception e) {
			LOG.warn(e.getMessage());
		}
	}

	/**
	 * Lets each step report progress without checking whether a listener was given.
	 */
	private static void notify(SyncProgressListener listener, String message, int progress) {

		if (listener != null) {
			listener.notify(message, progress);
		}
	}

	/**
	 * Requests from the server the full contents of entries and entry templates
	 * whose walled update is required, and parses the response.
	 *
	 * @throws ExpiredAuthenticationTokenException
	 */
	private void getEntries(boolean isSingleIntervalStatus) throws ExpiredAuthenticationTokenException {
		// In this step, web service and I/O failures are only logged rather than turned into
		// ConnectionException, so a failed fetch does not stop the rest of the pass.
		try {
			List<Entry> entriesWhereWalledUpdateRequired = ServiceManager.getEntryService().getEntriesWhereWalledUpdateRequired();
			List<EntryTemplate> entryTemplatesWhereWalledUpdateRequired = ServiceManager.getEntryTemplateService()
					.getEntryTemplatesWhereWalledUpdateRequired();

			// Entry ids come first, then template ids, in one combined list; the request is
			// skipped when both lists are empty.
			if ((entriesWhereWalledUpdateRequired.size() + entryTemplatesWhereWalledUpdateRequired.size()) > 0) {

				String json = JsonUtils.getJsonForEntriesIds(Stream.concat(entriesWhereWalledUpdateRequired.stream(), entryTemplatesWhereWalledUpdateRequired.stream())
								.map(AbstractEntry::getId)
								.collect(Collectors.toList()),
						CommentStrategySupplier.getStrategy().isModern());
				LOG.debug("JSON GET ENTRIES: " + json);
				NetworkResponse networkResponse = httpTransport.executeRequest(Methods.GET_ENTRIES, json);

				ServiceManager.getEntitiesCreatorService().parseEntryJson(networkResponse.getResponseStream(), isSingleIntervalStatus);
			}
		} catch (ExpiredAuthenticationTokenException e) {
			throw e;
		} catch (WebServiceException | IOException e) {
			LOG.warn(e.getMessage());
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		}
	}

}
