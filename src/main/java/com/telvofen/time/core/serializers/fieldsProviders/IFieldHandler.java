package com.telvofen.time.core.serializers.fieldsProviders;

import com.telvofen.time.core.exception.SerializationException;

public interface IFieldHandler {

	/**
	 * Called when field of #entry being serialized
	 */
	void handleField(Class fieldType, Object val, String customName) throws SerializationException;
}
