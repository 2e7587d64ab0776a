/*
 * Opens a password-protected zip archive with zip4j and hands each entry's name and input stream
 * to the package visitor, in header order. The password is set before any entry stream is opened.
 * A ZipException from opening the archive, listing headers or opening a stream is logged and
 * rethrown as InvalidPackageException, which stops the remaining entries.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.exception.InvalidPackageException;

import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.log4j.Logger;

public class ZipIterator implements IPackageIterator {

	private static final Logger LOG = Logger.getLogger(ZipIterator.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private final String path;
	private final String password;

	public ZipIterator(String path, String password) {
		this.path = path;
		this.password = password;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void iterate(IPackageVisitor visitor) throws InvalidPackageException {
		ZipFile zFile;
		try {
			zFile = new ZipFile(path);
			zFile.setPassword(password);
			// zip4j returns a raw List here, hence the unchecked cast.
			List<FileHeader> files = (List<FileHeader>) zFile.getFileHeaders();
			for (FileHeader file : files) {
				// Each entry's stream is opened just before its visit call, and the next entry is
				// opened only after visit returns.
				visitor.visit(file.getFileName(), zFile.getInputStream(file));
			}
		} catch (ZipException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new InvalidPackageException();
		}
	}
}
