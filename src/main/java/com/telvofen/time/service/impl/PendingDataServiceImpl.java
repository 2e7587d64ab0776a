/*
 * Backs up unsynchronized local data (entries with templates, narratives, exclusions and captured
 * proposals) as AES-encrypted files in a per-user folder under the app's files directory, and
 * later reloads it. persistPendingData turns each category into JSON through JsonUtils and writes
 * it with saveEncrypted. restorePendingData reads each file back through getEncrypted, replays it
 * into the database (narratives go through the SYNCHRONIZE_VALIDATION web call) and deletes the
 * file. Both sides find the folder with getFolderName and use the same KEY, so changing either
 * makes existing backups unreadable.
 */
package com.telvofen.time.service.impl;

import android.content.Context;
import android.text.TextUtils;

import com.telvofen.time.core.exception.ConnectionException;
import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.NetworkResponse;
import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.PendingDataService;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.JsonUtils;
import com.telvofen.time.synchronization.callback.ValidationParseListener;
import com.telvofen.time.web.IHttpTransport;
import com.telvofen.time.web.Methods;
import com.j256.ormlite.misc.TransactionManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

public class PendingDataServiceImpl extends AbstractDatabaseService implements PendingDataService {

	/**
	 * Joins the timekeeper and operator ids before getFolderName hashes them.
	 */
	private static final String SEPARATOR = "_";

    /**
     * File names inside the per-user folder; persist and restore must agree on them.
     */
    private static final String FILE_ENTRIES = "pendingEntries";
    private static final String FILE_NARRATIVES = "pendingNarratives";
    private static final String FILE_EXCLUDES = "pendingExcludes";
    private static final String FILE_CAPTURE = "pendingCapture";

    /**
     * The UTF-8 bytes of this string are the AES key for both encodeFile and decodeFile.
     */
    private static final String KEY = "PLACEHOLDER_KEY_";

    private static final String BACKUP_FOLDER = "backup";

    /**
     * Set through PendingDataServiceImpl_MembersInjector; used only to resend narratives during
     * restore.
     */
    @Inject
    IHttpTransport httpTransport;

    @Override
    public void persistPendingData(Context context, String timekeeperId, String operatorId, boolean checkAdjacentTimers) throws IOException {
        // Each category below is written only when its JSON is non-empty. getBytes uses the
        // platform default charset, while restore decodes the bytes as UTF-8.
        String folder = getFolderName(timekeeperId, operatorId);
        File dir = getBackupRootDir(context);
        File resultDir = new File(dir, folder);
        resultDir.mkdirs();

        String jsonEntries = getPendingEntries(checkAdjacentTimers);
        if (!TextUtils.isEmpty(jsonEntries)) {
            saveEncrypted(new File(resultDir, FILE_ENTRIES), jsonEntries.getBytes());
        }

        String jsonNarratives = getPendingNarratives();
        if (!TextUtils.isEmpty(jsonNarratives)) {
            saveEncrypted(new File(resultDir, FILE_NARRATIVES), jsonNarratives.getBytes());
        }

        String jsonExcludes = getExclusionsToSync();
        if (!TextUtils.isEmpty(jsonExcludes)) {
            saveEncrypted(new File(resultDir, FILE_EXCLUDES), jsonExcludes.getBytes());
        }

        String jsonCapture = getPendingProposedEntries();
        if (!TextUtils.isEmpty(jsonCapture)) {
            saveEncrypted(new File(resultDir, FILE_CAPTURE), jsonCapture.getBytes());
        }
    }

    @Override
    public void restorePendingData(Context context, PreferencesManager preferencesManager, boolean checkAdjacentTimers)
            throws IOException, SQLException {
        String folder = getFolderName(preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId());
        File dir = getBackupRootDir(context);
        File resultDir = new File(dir, folder);
        // No backup folder for this user means there is nothing to restore.
        if (!resultDir.exists()) {
            return;
        }

        // 1) Restore exclusions
        final List<Exclusion> exclusions;
        File excludesFile = new File(resultDir, FILE_EXCLUDES);
        if (excludesFile.exists()) {
            byte[] excludesBytes = getEncrypted(excludesFile);
            if (excludesBytes != null && excludesBytes.length > 0) {
                String excludesString = new String(excludesBytes, Charset.forName("UTF-8"));
                exclusions = JsonUtils.parsePendingExclusions(excludesString);
                // All exclusions go in one transaction; a failing row is printed and skipped so
                // the others still commit.
                TransactionManager.callInTransaction(getDatabaseHelper().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Exclusion exclusion : exclusions) {
                            try {
                                getDatabaseHelper().getExclusionDAO().createOrUpdate(exclusion);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });

            }
            // Deleted whether or not decoding succeeded, since getEncrypted returns null on any
            // failure.
            excludesFile.delete();
        }

        // 2) Restore dirty entries
        File entriesFile = new File(resultDir, FILE_ENTRIES);
        if (entriesFile.exists()) {
            // A one-element array lets the lambda record the smallest entry date; if no entry is
            // parsed, -1 is stored as the oldest date.
            final long[] oldestDate = new long[]{-1};
            byte[] entriesBytes = getEncrypted(entriesFile);
            if (entriesBytes != null && entriesBytes.length > 0) {
                InputStream bais = new ByteArrayInputStream(entriesBytes);
                ServiceManager.getEntitiesCreatorService().parseEntryJson(bais, checkAdjacentTimers, entry -> {
                    // Each restored entry is marked unsynchronized so it will be sent again.
                    entry.setSynchronized(false);
                    long date = entry.getEntryDate().getMillis();
                    if (oldestDate[0] < 0 || date < oldestDate[0]) {
                        oldestDate[0] = date;
                    }
                });
                bais.close();
            }
            entriesFile.delete();
            preferencesManager.putOldestRestoredDate(oldestDate[0]);
        }

        // 3) Restore Capture
        File captureFile = new File(resultDir, FILE_CAPTURE);
        if (captureFile.exists()) {
            byte[] captureBytes = getEncrypted(captureFile);
            if (captureBytes != null && captureBytes.length > 0) {
                InputStream baoCapture = new ByteArrayInputStream(captureBytes);
                ServiceManager.getEntitiesCreatorService().parsePendingCaptureJson(baoCapture);
                baoCapture.close();
            }
            captureFile.delete();
        }

        // 4) Restore Narratives
        File narrativesFile = new File(resultDir, FILE_NARRATIVES);
        if (narrativesFile.exists()) {
            try {
                byte[] narrativeBytes = getEncrypted(narrativesFile);
                if (narrativeBytes != null && narrativeBytes.length > 0) {
                String narrativesJson = new String(narrativeBytes, Charset.forName("UTF-8"));
                // The stored narrative JSON is sent to the server, and the response is parsed into
                // Narratives marked private and unsynchronized.
                NetworkResponse narrrativeResponse =
                    httpTransport.executeRequest(Methods.SYNCHRONIZE_VALIDATION, narrativesJson);
                ServiceManager.getEntitiesCreatorService().parseValidationJson(narrrativeResponse.getResponseStream(),
                    false, new ValidationParseListener() {
                        @Override
                        public void onValidationParsed(Validation validation) {
                            Narrative narrative = (Narrative) validation;
                            narrative.setSynchronized(false);
                            narrative.setPrivate(true);
                        }
                    });
                }
                // Reached only when the request succeeded; on WebServiceException or
                // ConnectionException the file stays for a later restore.
                narrativesFile.delete();
            } catch (WebServiceException e) {
                e.printStackTrace();
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        }

        // Sync parameters are cleared on every restore that found the folder.
        getDatabaseHelper().getSyncParameterDAO().clear();
        // The folder is kept while narratives remain unsent, so the next restore retries them.
        if (!narrativesFile.exists()) {
            deleteRecursive(resultDir);
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    private File getBackupRootDir(Context context) {
        // Created on each call so persist can write into it; restore then tests for the user
        // subfolder.
        File dir = new File(context.getFilesDir(), BACKUP_FOLDER);
        dir.mkdirs();
        return dir;
    }

    private String getPendingEntries(boolean checkAdjacentTimers) {
        List<Entry> entries = ServiceManager.getEntryService().getEntriesForSync(checkAdjacentTimers);
        List<EntryTemplate> entryTemplates =
            ServiceManager.getEntryTemplateService().getEntryTemplatesForSync(checkAdjacentTimers);
        // Returns null only when both lists are empty; templates go into the same JSON as entries.
        if (entries.isEmpty() && entryTemplates.isEmpty()) {
            return null;
        }
        return JsonUtils.getSyncEntriesJson(-1, entries, entryTemplates, false, checkAdjacentTimers);
    }

    private String getPendingProposedEntries() {
        List<ProposedEntry> proposedEntries =
            ServiceManager.getProposedEntryService().getProposedEntriesForSync();
        List<CapturedTime> capturedTimes = ServiceManager.getCapturedTimeService().getCapturedTimesForSync();
        // Only the proposed-entry list decides this; captured times alone produce no file.
        if (proposedEntries.isEmpty()) {
            return null;
        }
        return JsonUtils.getSynchronizeCapturedJson(ServiceManager.getSyncParameterService().getSyncParameterById(3),
            proposedEntries, capturedTimes);
    }

    private String getExclusionsToSync() {
        List<Exclusion> exclusions = ServiceManager.getProposedEntryService().getExclusionsForSync();
        return !exclusions.isEmpty() ? JsonUtils.getSyncExcludesJson(exclusions) : null;
    }

    private String getPendingNarratives() {
        List<Narrative> narratives = ServiceManager.getNarrativeService().getNarrativesForSync();
        if (!narratives.isEmpty()) {
            return JsonUtils.getNarrativesJson(-1, narratives);
        }
        return null;
    }

    private String getFolderName(String timekeeperId, String operatorId) {
        // Example: ids "A" and "B" become "A_B", and that string's hashCode in decimal, possibly
        // with a minus sign, is the folder name.
        String name = timekeeperId + SEPARATOR + operatorId;
        int hash = name.hashCode();
        return String.valueOf(hash);
    }

    /**
     * Every line, including the last, gets a trailing "\n"; bytes are decoded with the platform
     * default charset, and the reader is closed.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    private static byte[] encodeFile(byte[] yourKey, byte[] fileData) throws Exception {
        SecretKeySpec key = new SecretKeySpec(yourKey, "AES");
        // Cipher.getInstance("AES") uses the provider's default mode and padding, so decodeFile
        // must use the same transformation string to read what this writes.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(fileData);
        return encrypted;
    }

    private static byte[] decodeFile(byte[] yourKey, byte[] fileData) throws Exception {
        SecretKeySpec key = new SecretKeySpec(yourKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(fileData);
        return decrypted;
    }

    /**
     * Any failure is rethrown, so the file may be missing or incomplete but it is reported.
     */
    private static void saveEncrypted(File f, byte[] data) throws IOException {
        try {
            // The stream is opened before encryption, so a cipher failure leaves an empty or
            // truncated file in place.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            byte[] encrypted = encodeFile(KEY.getBytes(Charset.forName("UTF-8")), data);
            bos.write(encrypted);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the decrypted bytes, or null on any exception (missing file, wrong key, corrupt
     * data); callers treat null like empty content.
     */
    private byte[] getEncrypted(File f) {
        FileInputStream fin = null;
        try {
            try {
                fin = new FileInputStream(f);
                // The buffer is sized from the file length cast to int, and a single read call
                // fills it.
                byte fileContent[] = new byte[(int) f.length()];
                fin.read(fileContent);
                byte[] decrypted = decodeFile(KEY.getBytes(Charset.forName("UTF-8")), fileContent);
                return decrypted;
            } catch (Exception e) {
                return null;
            }
        } finally {
            // If the stream was never opened, close is called on null and the empty catch absorbs
            // the exception.
            try {
                fin.close();
            } catch (Exception e) {
            }
        }
    }
}
