/*
 * Reports the entry's narrative as one String field under the name given to the constructor.
 */
package com.telvofen.time.core.serializers.fieldsProviders;

import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.utils.TextUtils;

public class NarrativeFieldProvider implements IEntryFieldsProvider {

	private String fieldName;

	public NarrativeFieldProvider(String fieldName) {
		this.fieldName = fieldName;
	}
	
	/**
	 * Calls the passed handler for each field contained in the entry
	 */	
	public void getFields(Entry entry, IFieldHandler handler) throws SerializationException {
		String value;
		// A null narrative is sent as an empty string rather than skipped, so the handler is
		// called exactly once per entry.
		if(entry.getNarrative() == null) {
			value = "";
		} else {
			// The text is passed through TextUtils.handleCarriageReturn with "<br>" before it is
			// reported.
			value = TextUtils.handleCarriageReturn(entry.getNarrative(), "<br>");
		}
		handler.handleField(String.class, value, fieldName);
	}
}
