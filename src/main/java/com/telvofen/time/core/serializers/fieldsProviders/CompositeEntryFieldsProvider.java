/*
 * Passes one entry to several field providers in list order, all sharing the same handler.
 */
package com.telvofen.time.core.serializers.fieldsProviders;

import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Entry;

import java.util.List;

public class CompositeEntryFieldsProvider implements IEntryFieldsProvider {

	List<IEntryFieldsProvider> providers;

	public CompositeEntryFieldsProvider(List<IEntryFieldsProvider> providers) {
		this.providers = providers;
	}

	@Override
	public void getFields(Entry entry, IFieldHandler handler) throws SerializationException {
		for(IEntryFieldsProvider provider: providers) {
			// A SerializationException from one provider ends the loop, so later providers are not
			// called for that entry.
			provider.getFields(entry, handler);
		}
	}
}
