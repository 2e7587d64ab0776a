/*
 * Runs a fingerprint authentication session bound to an AES key in the Android keystore and
 * reports the outcome to an IFingerprintAuthListener. The constructor creates the key and an
 * encrypting cipher through cipherInit, which relies on generateKey having set the keyStore field.
 * It wraps the cipher in a CryptoObject that every startListening call reuses. startListening and
 * stopListening share the cancellationSignal and isScanning fields, which the authentication
 * callback checks so that errors from a cancelled or replaced session are not reported. Key or
 * cipher failures surface as unchecked exceptions from the constructor.
 */
package com.telvofen.time.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public class FingerprintAuthentication implements IFingerprintAuthentication {

    private static final Logger LOG = Logger.getLogger(FingerprintAuthentication.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    /**
     * Random alias created once per class load, so all instances in a process share it, and a new
     * process never looks up a key stored under an earlier alias.
     */
    private static final String KEY_NAME = UUID.randomUUID().toString();

    private final Context context;
    private final IFingerprintAuthListener callback;
    /**
     * Signal of the current session; null when no session is active.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    private KeyStore keyStore;
    private boolean isScanning;

    public FingerprintAuthentication(Context context, IFingerprintAuthListener callback) {
        this.callback = callback;
        this.context = context;

        Cipher cipher = cipherInit();
        this.cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void startListening() {
        // Restarting cancels the previous session first, so only one signal is live at a time.
        if (isScanning) {
            stopListening();
        }

        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        // Kept in a final local so the callback can compare it with the field and tell whether it
        // belongs to the current session.
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        manager.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // stopListening clears isScanning before cancelling, so the error raised by a
                // deliberate cancel, or by a superseded session, is only logged and never reaches
                // the listener.
                if (isScanning && cancellationSignal == signal) {
                    stopListening();
                    callback.onError(FingerprintError.NON_RECOVERABLE_ERROR, errString.toString());
                } else {
                    LOG.error(errString + " ,code:" + errMsgId);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // Help and failed-match events leave the session running, so the user can try
                // again.
                callback.onError(FingerprintError.RECOVERABLE_ERROR, helpString.toString());
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onError(FingerprintError.CANNOT_RECOGNIZE_ERROR, null);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Stops before notifying, so a listener that restarts scanning from onSuccess
                // starts from a stopped state.
                stopListening();
                callback.onSuccess();
            }
        }, null);

        isScanning = true;

        LOG.info("Start listening finger print sensor");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void stopListening() {
        // Does nothing when no session is active, so a second call does not cancel again.
        if (cancellationSignal != null) {
            isScanning = false;
            cancellationSignal.cancel();
            cancellationSignal = null;
            LOG.info("Stop listening finger print sensor");
        }
    }

    @Override
    public boolean isScanning() {
        return isScanning;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean generateKey() {
        KeyGenerator keyGenerator;
        // Cleared first; if a provider lookup fails, this returns false and cipherInit throws
        // before touching keyStore.
        this.keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException e) {
            return false;
        }
        try {
            // The AndroidKeyStore must be loaded, here with null parameters, before it can be
            // used.
            keyStore.load(null);

            // Key limited to AES/CBC with PKCS7 padding and usable only after user authentication,
            // which is what ties the cipher to the fingerprint scan.
            final KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();

            keyGenerator.init(keySpec);
            // The provider stores the key under KEY_NAME rather than handing it back here, so
            // cipherInit reads it from the keystore.
            keyGenerator.generateKey();
            return true;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Cipher cipherInit() throws FailedGenerateSecretKeyException, FailedInitCipherException {
        if (!generateKey()) {
            throw new FailedGenerateSecretKeyException();
        }
        Cipher cipher;
        try {
            // This transformation must match the block mode and padding in the key spec, or init
            // with the key fails.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new FailedGenerateSecretKeyException(e);
        }

        try {
            // Uses the keyStore set by generateKey, so it needs a successful generateKey before
            // it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new FailedInitCipherException(e);
        }
    }
}
