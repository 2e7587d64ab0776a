/*
 * Compresses outgoing bodies and inflates incoming streams only while the server capabilities
 * report compressed content. The flag is read anew on every call rather than cached.
 */
package com.telvofen.time.web;

import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.Compressor;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class RequestBodyPreprocessor implements IBodyPreprocessor {
	private final ServerCapabilitiesProvider serverCapabilitiesProvider;
	
	public RequestBodyPreprocessor(ServerCapabilitiesProvider serverCapabilitiesProvider) {
		this.serverCapabilitiesProvider = serverCapabilitiesProvider;
	}
	
	public byte[] processOutgoingData(String data) {
        if (serverCapabilitiesProvider.getServerCapabilitiesData().isCompressContent()) {
        	return Compressor.compress(data);
        }
        // Uncompressed bodies are encoded with the platform default charset.
        return data.getBytes();
    }
	
    public InputStream processIncomingData(InputStream streamData) {
        if (serverCapabilitiesProvider.getServerCapabilitiesData().isCompressContent()) {
        	// Decompresses lazily as the caller reads from the returned stream.
        	return new InflaterInputStream(streamData);
        }
        return streamData;
    }	
}
