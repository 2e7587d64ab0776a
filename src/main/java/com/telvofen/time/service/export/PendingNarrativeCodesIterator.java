/*
 * Passes each narrative that the narrative service returns for sync to the visitor, fetching the
 * list afresh on every iterate call.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.service.ServiceManager;

public class PendingNarrativeCodesIterator implements IEntityIterator {

	@Override
	public void iterate(IEntityVisitor visitor) {
		for (Narrative narrative : ServiceManager.getNarrativeService().getNarrativesForSync()) {
			visitor.visit(narrative);
		}
	}
}
