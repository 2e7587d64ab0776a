/*
 * Stores, deletes, searches and syncs narratives, and works out force codes from a matter or a set
 * of validations.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.model.entity.Validation;

import java.util.List;
import java.util.Map;

/**
 * Service interface for dealing with Narrative
 */
public interface NarrativeService {

    int saveNarrative(Narrative narrative);

    void deleteNarratives(List<Narrative> narratives);

    Narrative getNarrativeById(String description);

    List<Narrative> getNarrativesOrderedByIdResults(String field, final String comparable, boolean isOffline);

    List<Narrative> getNarrativesForSync();

    String getForceCode(String matterId);

    boolean ifExists(String narrativeText, boolean isOfflineData);

    /**
     * Returns void, so its only output is the StringBuilder passed in. The caller supplies the
     * start and end tags.
     */
    void addForceCodeToNarrativeString(String forceCodeForNarrative, StringBuilder formattedDescription, String startTag, String endTag);

    /**
     * Needs a client id in addition to the validations.
     */
    String getForceCodesFromValidations(String clientId, Map<Validation.ValidationPriority, Validation> validations);
}
