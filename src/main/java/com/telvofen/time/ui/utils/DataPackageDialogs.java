/*
 * Export asks for a password and hands it to ExportService, and shows a warning when there is
 * nothing to export. Import runs in steps, each started by the one before. startImport checks for
 * pending data and askPassword collects a non-empty password. checkPackage copies the picked Uri
 * into the cache and parses it once into a list without saving. The confirmation's positive button
 * then calls performImport, which reads the same copied file again and hands its entities to the
 * savers. Both passes build their parser with createParser, so they recognize the same package
 * parts.
 */
package com.telvofen.time.ui.utils;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.exception.InvalidPackageException;
import com.telvofen.time.exception.NoDataToExportException;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.service.export.CompositeEntityParser;
import com.telvofen.time.service.export.CompositeEntityProcessor;
import com.telvofen.time.service.export.EntryDAOSaver;
import com.telvofen.time.service.export.EntryTemplateDAOSaver;
import com.telvofen.time.service.export.ExclusionDAOSaver;
import com.telvofen.time.service.export.ExportService;
import com.telvofen.time.service.export.IEntityVisitor;
import com.telvofen.time.service.export.IPackageVisitor;
import com.telvofen.time.service.export.ImportService;
import com.telvofen.time.service.export.NarrativeDAOSaver;
import com.telvofen.time.service.export.StaticEntryJSONParser;
import com.telvofen.time.service.export.StaticExclusionJSONParser;
import com.telvofen.time.service.export.ZipIterator;
import com.telvofen.time.service.importData.ImportNarrativeCodeJSONParser;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.TextNotEmptyValidator;
import com.telvofen.time.ui.dialog.lsupport.ValidatedEditTextDialog;
import com.telvofen.time.ui.dialog.lsupport.WarningDialog;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.fragment.PendingEntriesCountProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The dialogs of exporting the data waiting for sync to a password-protected package and of
 * importing such a package: an import is refused while data waits for sync, asks for the password,
 * checks that the package opens and belongs to the signed-in timekeeper, asks for confirmation and
 * then saves the package's entries, templates, exclusions and narrative codes for the next sync.
 */
public final class DataPackageDialogs {

    private static final Logger LOG = Logger.getLogger(DataPackageDialogs.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * The package is copied here, under another name than an export's, for zip4j to read.
     */
    private static final String IMPORT_FILE_NAME = "import_package.zip";

    /**
     * No instances are made, since every member is static.
     */
    private DataPackageDialogs() {
    }

    public static void startExport(final FragmentActivity activity) {
        // The export runs inside the password dialog's submit callback. Only
        // NoDataToExportException is handled here.
        askPassword(activity, Translations.PLEASE_ENTER_ENCRYPTION_PASSCODE, Translations.BTN_OK_CAPTION,
                LDialogFragment.TAG.EXPORT_CONFIRMATION, password -> {
                    try {
                        new ExportService(activity, password).export();
                    } catch (NoDataToExportException ex) {
                        WarningDialog.showWarningDialog(activity.getSupportFragmentManager(),
                                TranslationService.getTranslation(Translations.NOTHING_TO_EXPORT),
                                LDialogFragment.TAG.NOTHING_TO_EXPORT.name());
                    }
                });
    }

    public static void startImport(final FragmentActivity activity, final Uri uri) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Counts data still waiting for sync. Any count above zero shows a warning and ends the
        // import before a password is asked.
        long pending = new PendingEntriesCountProvider(true, ServiceManager.getEntryService(),
                ServiceManager.getEntryTemplateService()).getPendingEntriesCount();
        if (pending > 0) {
            WarningDialog.showWarningDialog(fragmentManager,
                    TranslationService.getTranslation(Translations.PENDING_ENTRIES_BLOCK_IMPORT),
                    LDialogFragment.TAG.PENDING_ENTRIES_BLOCK_IMPORT.name());
            return;
        }
        askPassword(activity, Translations.PLEASE_ENTER_DECRYPTION_PASSCODE, Translations.BTN_IMPORT_CAPTION,
                LDialogFragment.TAG.IMPORT_PASSCODE, password -> checkPackage(activity, uri, password));
    }

    private interface PasswordListener {
        void onPassword(String password);
    }

    /**
     * Shared by export and import. The validator keeps an empty password from being submitted, and
     * tag names the dialog in the fragment manager.
     */
    private static void askPassword(FragmentActivity activity, Translations message, Translations positiveCaption,
                                    LDialogFragment.TAG tag, final PasswordListener listener) {
        ValidatedEditTextDialog dialog = new ValidatedEditTextDialog();
        dialog.setMessage(TranslationService.getTranslation(message));
        dialog.setValidator(new TextNotEmptyValidator());
        dialog.setPositiveCaption(TranslationService.getTranslation(positiveCaption));
        dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
        dialog.setFormSubmitListener(new LDialogFragment.DialogFormSubmitAdapter() {
            @Override
            public void onSubmit(String password) {
                listener.onPassword(password);
            }
        });
        // showAllowingStateLoss lets the dialog show even after the activity has saved its state.
        dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), tag.name());
    }

    /**
     * Reads the whole package once without saving anything, to find out whether it opens with the
     * password and whose entries it holds.
     */
    private static void checkPackage(final FragmentActivity activity, Uri uri, final String password) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Every import uses the same cache file. FileOutputStream in copy truncates it, so an
        // earlier package never mixes in.
        final File file = new File(activity.getCacheDir(), IMPORT_FILE_NAME);
        final List<Object> entities = new ArrayList<>();
        try {
            copy(activity.getContentResolver().openInputStream(uri), file);
            final CompositeEntityParser parser = createParser();
            // Collects every entity of every part. Nothing is saved in this pass.
            new ZipIterator(file.getPath(), password).iterate(new IPackageVisitor() {
                @Override
                public void visit(String path, InputStream stream) {
                    parser.parse(path, stream, new IEntityVisitor() {
                        @Override
                        public void visit(Object object) {
                            entities.add(object);
                        }
                    });
                }
            });
        } catch (IOException | InvalidPackageException ex) {
            // Failures are only logged. A failure before any entity is read leaves entities empty,
            // so the user then sees the extracting error below.
            LOG.error(ex.getMessage(), ex);
        }
        // Any package that yields no entity ends here, whatever the reason.
        if (entities.isEmpty()) {
            WarningDialog.showWarningDialog(fragmentManager,
                    TranslationService.getTranslation(Translations.IMPORT_EXTRACTING_ERROR),
                    LDialogFragment.TAG.IMPORT_EXTRACTING_ERROR.name());
            return;
        }
        String timekeeperId = new PreferencesManager(activity).getTimekeeperId();
        // Only Entry objects that carry a timekeeper are checked, and keys are compared ignoring
        // case. A single entry of another timekeeper stops the whole import, while entries without
        // a timekeeper pass.
        for (Object entity : entities) {
            if (entity instanceof Entry && ((Entry) entity).getTimekeeper() != null
                    && !((Entry) entity).getTimekeeper().getPrimaryKey().equalsIgnoreCase(timekeeperId)) {
                WarningDialog.showWarningDialog(fragmentManager,
                        TranslationService.getTranslation(Translations.IMPORT_TIMEKEEPER_MISMATCH_ERROR),
                        LDialogFragment.TAG.IMPORT_TIMEKEEPER_MISMATCH_ERROR.name());
                return;
            }
        }

        YesNoDialog confirmation = new YesNoDialog();
        confirmation.setMessage(TranslationService.getTranslation(Translations.IMPORT_CONFIRMATION));
        confirmation.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_IMPORT_CAPTION));
        confirmation.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
        // Only the positive button imports. Cancelling leaves the copied file in the cache until
        // the next import overwrites it.
        confirmation.setPositiveListener((dialog, which) -> {
            dialog.dismiss();
            performImport(activity, file, password);
        });
        confirmation.showAllowingStateLoss(fragmentManager, LDialogFragment.TAG.IMPORT_CONFIRMATION.name());
    }

    private static void performImport(FragmentActivity activity, File file, String password) {
        EntryDAOSaver entrySaver = new EntryDAOSaver();
        // Reads the copied file a second time with a fresh parser. The composite processor holds
        // the four savers in the order added, and entrySaver is kept to count the results.
        new ImportService(new ZipIterator(file.getPath(), password), createParser(), new CompositeEntityProcessor()
                .add(entrySaver)
                .add(new EntryTemplateDAOSaver())
                .add(new ExclusionDAOSaver())
                .add(new NarrativeDAOSaver())).performImport();
        file.delete();

        // Any failed entry switches to the failure message, which shows the failed count. For
        // example, 10 saved and 0 failed gives the success message with 10, while 9 saved and 1
        // failed gives the failure message with 1.
        String message = entrySaver.totalFailedEntriesCount() == 0
                ? TranslationService.getTranslation(Translations.IMPORT_SUCCESS_MESSAGE, entrySaver.totalSavedEntriesCount())
                : TranslationService.getTranslation(Translations.IMPORT_FAILURE_MESSAGE, entrySaver.totalFailedEntriesCount());
        WarningDialog.showWarningDialog(activity.getSupportFragmentManager(), message, LDialogFragment.TAG.IMPORT_FINISHED.name());
        PreferencesManager preferencesManager = new PreferencesManager(activity);
        // Schedules a one-time sync right after the import.
        SyncWorkerScheduler.INSTANCE.scheduleOneTimeSync(activity, preferencesManager);
    }

    private static CompositeEntityParser createParser() {
        // Maps each package part name from ExportService to its parser. The check and the import
        // each build their own.
        return new CompositeEntityParser()
                .add(ExportService.ENTRIES, new StaticEntryJSONParser(ServiceManager.getEntitiesCreatorService()))
                .add(ExportService.EXCLUSIONS, new StaticExclusionJSONParser())
                .add(ExportService.NARRATIVE_CODES, new ImportNarrativeCodeJSONParser());
    }

    private static void copy(InputStream input, File file) throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            // Copies 8192 bytes at a time until read returns -1. Try-with-resources closes both
            // streams, also when a read or write fails.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
