package com.telvofen.time.core.utils;

import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

import org.apache.log4j.Logger;

public class Compressor {

	private static final Logger LOG = Logger.getLogger(Compressor.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());


	/**
	 *  Compresses string's bytes to a byte array that represents deflated block of data.
	 *
	 * @param value string to compress
	 * @return	compressed byte array or null - if encoding error occurred
	 */
	public static byte[] compress(String value) {

		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("Incorrect string encoding", e);
			return null;
		}

		// Compress the bytes
		Deflater deflater = new Deflater();
		deflater.setInput(bytes);
		// finish() marks the input complete so deflate writes the final block.
		deflater.finish();

		// Estimated upper bound of the compressed size
		int maxCompressedSize = bytes.length + ((bytes.length + 7) >> 3) + ((bytes.length + 63) >> 6) + 10;

		byte[] compressedBytes = new byte[maxCompressedSize];
		int compressedSize = deflater.deflate(compressedBytes);

		LOG.debug("compressed size: " + compressedSize + ", maximum compressed size: " + maxCompressedSize);

		// Trims the buffer to the bytes actually produced.
		byte[] result = new byte[compressedSize];
		System.arraycopy(compressedBytes, 0, result, 0, compressedSize);

		return result;

	}
}
