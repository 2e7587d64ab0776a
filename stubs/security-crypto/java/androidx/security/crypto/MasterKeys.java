// Stand-in for androidx.security:security-crypto (MasterKeys), which is not served as a package
// usable here. There is no Android keystore under Robolectric: the key spec is only its alias.
package androidx.security.crypto;

public final class MasterKeys {
    public static final String AES256_GCM_SPEC = "master_key_aes256_gcm";

    private MasterKeys() {
    }

    public static String getOrCreate(String keySpec) {
        // Creates no key, unlike the library.
        return keySpec;
    }
}
