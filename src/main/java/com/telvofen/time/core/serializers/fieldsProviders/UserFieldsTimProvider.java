/*
 * Reports user field slots 1 to 20 inclusive as String fields named u1 to u20.
 */
package com.telvofen.time.core.serializers.fieldsProviders;

import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Entry;

public class UserFieldsTimProvider implements IEntryFieldsProvider {

	/**
	 * Calls the passed handler for each field contained in the entry
	 */
	@Override
	public void getFields(Entry entry, IFieldHandler handler) throws SerializationException {
		for( int i = 1; i <= 20; i++) {
			Object val = entry.getUserFieldValue(i);
			// Empty slots are skipped. Other values go through String.valueOf, so slot 3 holding
			// the Integer 42 gives "42" under "u3".
			if(val != null) {
				String strVal = String.valueOf(val);
				handler.handleField(String.class, strVal, "u" + i);
			}
		}
	}
}
