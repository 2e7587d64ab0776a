package com.telvofen.time.core.serializers.fieldsProviders;

import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Entry;

public interface IEntryFieldsProvider {

	/**
	 * Calls the passed handler for each field contained in the entry
	 */
	void getFields(Entry entry, IFieldHandler handler) throws SerializationException;

}
