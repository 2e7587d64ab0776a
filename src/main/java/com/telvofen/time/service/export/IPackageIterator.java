package com.telvofen.time.service.export;

import com.telvofen.time.exception.InvalidPackageException;

/**
 * Walks the entries of a package and throws InvalidPackageException when the package cannot be
 * read.
 */
public interface IPackageIterator {
	void iterate(IPackageVisitor visitor) throws InvalidPackageException;
}
