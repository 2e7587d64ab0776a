/*
 * Reads and writes narrative records through the narrative DAO and builds force-code text from
 * validations. A force-code reference starting with a caret is the code itself; otherwise the code
 * is the note of the narrative with that id. getForceCodesFromValidations resolves each reference
 * and appends the result through addForceCodeToNarrativeString, which skips codes already found in
 * the existing text. Database errors go to the shared handler and yield 0, false, an empty list or
 * null.
 */
package com.telvofen.time.service.impl;

import android.text.TextUtils;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.NarrativeService;
import com.telvofen.time.utils.ExceptionHandler;
import com.j256.ormlite.dao.Dao;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class NarrativeServiceImpl extends AbstractDatabaseService implements NarrativeService {
    private static final Logger LOG = Logger.getLogger(NarrativeServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private NarrativeServiceImpl() {
        super();
    }

    @Override
    public int saveNarrative(Narrative entity) {
        try {
            Dao.CreateOrUpdateStatus status = getDatabaseHelper().getNarrativeDAO().createOrUpdate(entity);
            return status.getNumLinesChanged();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return 0;
    }

    @Override
    public boolean ifExists( String narrativeId, boolean searchDeleted ) {
        try {
            return getDatabaseHelper().getNarrativeDAO().ifExists(narrativeId, searchDeleted);
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
        return false;
    }

    @Override
    public List<Narrative> getNarrativesForSync() {
        try {
            return getDatabaseHelper().getNarrativeDAO().getNarrativesForSync();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
        // Failure yields an empty list here, while the lookup methods return null.
        return Collections.emptyList();
    }

    @Override
    public Narrative getNarrativeById(String validationId) {
        try {
            return getDatabaseHelper().getNarrativeDAO().getNarrativeById(validationId);
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return null;
    }

    @Override
    public String getForceCode(final String nbkRef) {
        try {
            // a leading caret marks a literal force code rather than a narrative id
            if (nbkRef.startsWith("^")) return nbkRef.substring(1);

            Narrative narrative = getDatabaseHelper().getNarrativeDAO().getNarrativeById(nbkRef);
            if (narrative != null) {
                return narrative.getNote();
            }
            LOG.warn("Narrative with ID: " + nbkRef + " not found");

        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
        return null;
    }

    @Override
    public void addForceCodeToNarrativeString(String currentNarrativeString, StringBuilder newNarrativeString, String nbkRef, String forceCode) {
        if ((currentNarrativeString.length() == 0) && (newNarrativeString.length() == 0)) {
            newNarrativeString.append(forceCode);
        } else {
            Pattern pattern = null;
            try {
                // Each shortest "<...>" placeholder becomes a "(.*)" wildcard, so "Call <name>"
                // matches "call Smith". Other regex characters in the code are not escaped, so
                // they can make compilation fail and leave pattern null.
                String patternForceCode = forceCode.replaceAll("\\<.*?>", "(.*)");
                pattern = Pattern.compile(patternForceCode, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException ex) {
                LOG.error(ex.getMessage(), ex);
            }

            // Because && binds tighter than ||, the code is appended when the pattern failed to
            // compile or when neither string matches it.
            if (pattern == null || !pattern.matcher(currentNarrativeString).find() && !pattern.matcher(newNarrativeString).find()) {
                newNarrativeString.append(" ").append(forceCode);
            }
        }
    }

    @Override
    public String getForceCodesFromValidations(String description, Map<Validation.ValidationPriority, Validation> validationsByPriority) {
        StringBuilder forcedCodeFromValidations = new StringBuilder();
        for (Map.Entry<Validation.ValidationPriority, Validation> entry : validationsByPriority.entrySet()) {
            if (entry.getKey() != Validation.ValidationPriority.OP) {
                String nbkRef = entry.getValue().getForceCode();
                if (TextUtils.isEmpty(nbkRef)) continue;

                String forceCode = getForceCode(nbkRef);
                if (TextUtils.isEmpty(forceCode)) continue;

                //check possible duplication
                addForceCodeToNarrativeString(description, forcedCodeFromValidations, nbkRef, forceCode);
            }
        }

        return TextUtils.isEmpty(forcedCodeFromValidations) ? "" : forcedCodeFromValidations.toString() + " ";
    }

    @Override
    public void deleteNarratives(final List<Narrative> narratives) {
        try {
            getDatabaseHelper().getNarrativeDAO().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Narrative narrative : narratives) {
                        narrative.setDelete(true);
                        narrative.setSynchronized(false);
                        getDatabaseHelper().getNarrativeDAO().createOrUpdate(narrative);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
    }

	@Override
	public List<Narrative> getNarrativesOrderedByIdResults(String matchTop20,
			String matchTop20Start, boolean startingWith) {
		try {
			return getDatabaseHelper().getNarrativeDAO().getNarrativesOrderedByIdResults(matchTop20, startingWith);
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return null;
        }
	}
}
