/*
 * Passes each exclusion that the proposed entry service returns for sync to the visitor, one by
 * one.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.service.ServiceManager;

public class PendingExclusionsIterator implements IEntityIterator {

	public enum Type {
		ALL;
	}

	private final Type type;

	public PendingExclusionsIterator(Type type) {
		this.type = type;
	}

	@Override
	public void iterate(IEntityVisitor visitor) {
		// ALL is the only Type constant, so a non-null type visits every exclusion and a null type
		// visits none.
		if (type == Type.ALL) {
			for (Exclusion exclusion : ServiceManager.getProposedEntryService().getExclusionsForSync()) {
				visitor.visit(exclusion);
			}
		}
	}

}
