/*
 * Encodes outgoing request bodies and transforms incoming response streams.
 */
package com.telvofen.time.web;

import java.io.InputStream;

public interface IBodyPreprocessor {

	byte[] processOutgoingData(String data);
	InputStream processIncomingData(InputStream streamData);

}
