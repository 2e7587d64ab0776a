// Stand-in for androidx.security:security-crypto (EncryptedSharedPreferences), which is not served
// as a package usable here. It hands on to plain SharedPreferences of the same file name: keys and
// values are stored unencrypted.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

public final class EncryptedSharedPreferences {

    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private EncryptedSharedPreferences() {
    }

    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
                                           PrefKeyEncryptionScheme keyScheme,
                                           PrefValueEncryptionScheme valueScheme) {
        // The alias and both schemes are ignored; the library encrypts with them.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
