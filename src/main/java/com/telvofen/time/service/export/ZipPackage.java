/*
 * Builds an encrypted zip archive in two phases. First, callers write each file's bytes into an
 * in-memory stream obtained from streamFor. Then finalizePackage writes every buffered file into a
 * new archive in the app cache directory and returns its path. All content stays in memory until
 * then, and every file is compressed and encrypted with the same password.
 */
package com.telvofen.time.service.export;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

public class ZipPackage implements IDataPackage {
	
	private Context context;

	private final String fileName;
	private final String password;

	/**
	 * Maps each path inside the zip to the buffer holding its bytes; as a HashMap, it adds files
	 * to the archive in no fixed order.
	 */
	private final HashMap<String, ByteArrayOutputStream> files;

	public ZipPackage(Context context, String fileName, String password) {
		this.context = context;
		this.files = new HashMap<String, ByteArrayOutputStream>();
		this.fileName = fileName;
		this.password = password;
	}

	@Override
	public OutputStream streamFor(String path) {
		// Asking twice for the same path returns the same buffer, so later writes append to
		// earlier ones rather than replacing them.
		if (files.containsKey(path)) {
			return files.get(path);
		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			files.put(path, stream);
			return stream;
		}
	}

	public String finalizePackage() throws ZipException {
		String dstPath = null;
		File dstDir;
		// Prefers the external cache when it exists and otherwise falls back to the internal cache
		// directory.
		if (context.getExternalCacheDir() != null && context.getExternalCacheDir().exists()) {
			dstDir = context.getExternalCacheDir();
		} else {
			dstDir = context.getCacheDir();
		}
		
		dstPath = dstDir.getPath() + "/" + fileName;

		File file = new File(dstPath);
		// Removes any earlier archive with this name, so the streams below go into a fresh archive
		// rather than being added to an old one.
		file.delete();
		
		ZipFile zipFile = new ZipFile(dstPath);

		Iterator<Map.Entry<String, ByteArrayOutputStream>> iterator = files.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ByteArrayOutputStream> pairs = iterator.next();
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(8);
			parameters.setCompressionLevel(5);
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(0);

			// Marks the source as a stream rather than a file on disk, so the entry name comes
			// from setFileNameInZip.
			parameters.setSourceExternalStream(true);
			parameters.setFileNameInZip(pairs.getKey());

			parameters.setPassword(password);

			ByteArrayOutputStream outputStream = pairs.getValue();
			// The buffers remain in the map after copying, so calling finalizePackage again
			// rebuilds the archive from the same data.
			zipFile.addStream(new ByteArrayInputStream(outputStream.toByteArray()), parameters);
		}

		return dstPath;
	}
}
