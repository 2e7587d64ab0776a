/*
 * export runs in phases that must keep their order. First, every pending object is handed to each
 * of the four serializers, which buffer it. Next, each serializer writes its member into the
 * ZipPackage. Then the package is finalized into a file, whose content URI is shared through a
 * chooser. Nothing is packaged when no object is pending. An IOException while writing a member or
 * a ZipException while packing is logged and rethrown as IllegalStateException.
 */
package com.telvofen.time.service.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.serializers.TimEntrySerializer;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.exception.NoDataToExportException;
import com.telvofen.time.service.IExportService;
import com.telvofen.time.service.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.apache.log4j.Logger;

/**
 * Export pipeline, the counterpart of ImportService: the data waiting for sync (entries and
 * templates, capture exclusions, narrative codes) goes through the serializers into a
 * password-protected zip, which is then offered to a mail app through the FileProvider. The JSON
 * members are what an import reads back; the .tim member holds the entries in the TIM format.
 */
public class ExportService implements IExportService {

	private static final Logger LOG = Logger.getLogger(ExportService.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	public static final String FILE_NAME = "pending_data.zip";
	public static final String ENTRIES = "entries.json";
	public static final String EXCLUSIONS = "exclusions.json";
	public static final String NARRATIVE_CODES = "narrativecodes.json";
	public static final String TIM_ENTRIES = "entries.tim";
	/**
	 * Has to match the authority of the app's FileProvider; otherwise FileProvider.getUriForFile
	 * throws IllegalArgumentException.
	 */
	private static final String AUTHORITY = "com.telvofen.time";

	private final Context context;
	/**
	 * The password protecting the zip, handed unchanged to ZipPackage.
	 */
	private final String password;

	public ExportService(Context context, String password) {
		this.context = context;
		this.password = password;
	}

	@Override
	public void export() throws NoDataToExportException {
		final List<IEntitySerializer> serializers = Arrays.asList(
				new StaticEntryJSONSerializer(ENTRIES),
				new StaticExclusionJSONSerializer(EXCLUSIONS),
				new StaticNarrativeCodeJSONSerializer(NARRATIVE_CODES),
				new EntrySerializerWrapper(TIM_ENTRIES, new TimEntrySerializer()));

		// Visits pending entries first and then pending templates. Both lists are read when
		// iterate runs, not when this iterator is built.
		IEntityIterator pendingEntries = new IEntityIterator() {
			@Override
			public void iterate(IEntityVisitor visitor) {
				for (Entry entry : ServiceManager.getEntryService().getEntriesForSync(false)) {
					visitor.visit(entry);
				}
				for (EntryTemplate template : ServiceManager.getEntryTemplateService().getEntryTemplatesForSync(false)) {
					visitor.visit(template);
				}
			}
		};
		// A one-element array, because the anonymous visitor cannot assign a captured local. For
		// example, 3 entries and 2 exclusions leave count[0] at 5.
		final int[] count = {0};
		new CompositeEntityIterator()
				.add(pendingEntries)
				.add(new PendingExclusionsIterator(PendingExclusionsIterator.Type.ALL))
				.add(new PendingNarrativeCodesIterator())
				.iterate(new IEntityVisitor() {
					@Override
					public void visit(Object object) {
						count[0]++;
						// Every object reaches all serializers, and each one keeps only the types
						// it handles; StaticEntryJSONSerializer, for example, ignores anything
						// that is not an entry or a template.
						for (IEntitySerializer serializer : serializers) {
							serializer.serialize(object);
						}
					}
				});
		// Checked before the ZipPackage is created, so an export with nothing pending builds no
		// package and opens no chooser.
		if (count[0] == 0) {
			throw new NoDataToExportException();
		}

		final ZipPackage zipPackage = new ZipPackage(context, FILE_NAME, password);
		for (IEntitySerializer serializer : serializers) {
			// Each serializer writes its buffered data under its own member name, for example
			// entries.json, encoded as UTF-8 bytes.
			serializer.finalize(new ISerializeVisitor() {
				@Override
				public void visit(String path, String data) {
					try {
						zipPackage.streamFor(path).write(data.getBytes(Charset.forName("UTF-8")));
					} catch (IOException ex) {
						LOG.error(ex.getMessage(), ex);
						// Rethrown unchecked because visit cannot throw IOException; it leaves
						// export before the package is finalized or shared.
						throw new IllegalStateException(ex);
					}
				}
			});
		}

		String path;
		try {
			// Finalizing returns the path of the finished zip, which the following lines turn into
			// the shared attachment.
			path = zipPackage.finalizePackage();
		} catch (ZipException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new IllegalStateException(ex);
		}

		// A content URI through the FileProvider, so the receiving app can read the file without
		// access to this app's storage.
		Uri uri = FileProvider.getUriForFile(context, AUTHORITY, new File(path));
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The rfc822 type narrows the chooser to apps that handle e-mail messages.
		shareIntent.setType("message/rfc822");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, TranslationService.getTranslation(Translations.EXPORT_EMAIL_SUBJECT));
		shareIntent.putExtra(Intent.EXTRA_TEXT, TranslationService.getTranslation(Translations.EXPORT_EMAIL_BODY));
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Grants the chosen app read access to the attachment URI for this share only.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(shareIntent, TranslationService.getTranslation(Translations.SELECT_APPLICATION)));
	}
}
