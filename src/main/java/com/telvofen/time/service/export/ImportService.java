/*
 * Imports a package by chaining three stages: the package iterator yields each entry as a path and
 * stream, the parser turns the stream into entity objects, and the saver processes each object as
 * soon as it is parsed. Nothing is buffered between stages, so each object is saved before the
 * next one is parsed.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.exception.InvalidPackageException;
import com.telvofen.time.service.importData.IEntityParser;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ImportService implements IImportService {

	private static final Logger LOG = Logger.getLogger(ImportService.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private final IPackageIterator packageIterator;
	private final IEntityParser parser;
	private final IEntityProcessor saver;

	public ImportService(final IPackageIterator packageIterator, final IEntityParser parser, final IEntityProcessor saver) {
		this.packageIterator = packageIterator;
		this.parser = parser;
		this.saver = saver;
	}

	@Override
	public void performImport() {
		try {
			// An invalid package is only logged below, so performImport returns normally and its
			// caller cannot tell that nothing was imported.
			packageIterator.iterate(new IPackageVisitor() {

				@Override
				public void visit(final String path, final InputStream stream) {
					parser.parse(path, stream, new IEntityVisitor() {

						@Override
						public void visit(Object object) {
							saver.process(object);
						}
					});
				}
			});
		} catch (InvalidPackageException ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}

}
