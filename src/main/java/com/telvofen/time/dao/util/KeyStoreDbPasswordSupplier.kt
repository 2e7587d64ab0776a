/*
 * Supplies the modern database password, which is kept on disk encrypted under an AES key held in
 * the Android Keystore. The first get() finds no file, so it generates a random password, creates
 * the key if absent, encrypts with a fresh IV and writes IV then ciphertext. Later calls read that
 * file back and decrypt it with the same key. Nothing is cached: each get() reloads the Keystore
 * and redoes the file work.
 */
package com.telvofen.time.dao.util

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import kotlin.text.Charsets
import okio.buffer
import okio.sink
import okio.source

class KeyStoreDbPasswordSupplier(private val context: Context) : DbPasswordSupplier {
    override fun get(): String {
        val file = File(context.filesDir, FILE_NAME)
        // A KeyStore must be loaded before it can be queried; the Android provider takes no
        // stream.
        val ks = KeyStore.getInstance(KEY_STORE).apply { load(null) }

        return if (file.exists()) {
            load(ks, file)
        } else {
            KeyStoreDatabasePasswordCreator.create(ks, file)
        }
    }

    private object KeyStoreDatabasePasswordCreator {
        fun create(ks: KeyStore, encryptedFile: File): String {
            val rnd = SecureRandom()
            // Each of the 128 characters is drawn uniformly from 36 lowercase letters and digits,
            // so the text is ASCII and encodes to 128 UTF-8 bytes.
            val password = BASE36_SYMBOLS.toCharArray()
                .let { symbols -> CharArray(PASSWORD_LENGTH) { symbols[rnd.nextInt(symbols.size)] } }

            createKey(ks)
            val key = ks.getKey(KEY_NAME, null)

            val cipher = Cipher.getInstance(CIPHER_ALG_MODE_PADDING)

            val iv = ByteArray(BLOCK_SIZE).apply { rnd.nextBytes(this) }

            cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
            // With a 16-byte AES block, 128 plaintext bytes get a full padding block, giving 144
            // ciphertext bytes and a 160-byte file.
            val encPass = cipher.doFinal(password.toBytes())

            // File layout: IV block followed by the encrypted password
            encryptedFile.sink().buffer()
                .apply {
                    write(iv)
                    write(encPass)
                }
                .close()

            return String(password)
        }

        private fun createKey(store: KeyStore) {
            // An existing key is kept, so a password written earlier stays decryptable.
            if (store.getEntry(KEY_NAME, null) == null) {
                val keyGenerator =
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
                // Randomized encryption is not required here, so that cipher init can take the IV
                // that create generates itself.
                keyGenerator.init(
                    KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .build()
                )
                keyGenerator.generateKey()
            }
        }

        private fun CharArray.toBytes() =
            Charsets.UTF_8.encode(CharBuffer.wrap(this)).let {
                // The encoder's backing array can be larger than its content, so only position to
                // limit is copied before the whole array is zeroed.
                val defBytes = it.array().run { copyOfRange(it.position(), it.limit()) }
                it.array().fill(0)
                defBytes
            }

        private const val BASE36_SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789"
    }

    private companion object {
        const val CIPHER_ALG_MODE_PADDING = "AES/CBC/PKCS7Padding"
        const val KEY_NAME = "TimeDbKey"
        const val KEY_STORE = "AndroidKeyStore"
        const val FILE_NAME = "pssphrs.bin"
        private const val PASSWORD_LENGTH = 128

        /**
         * Computed once when the companion is first used; load depends on it matching the IV
         * length that create wrote.
         */
        val BLOCK_SIZE = Cipher.getInstance(CIPHER_ALG_MODE_PADDING).blockSize

        fun load(ks: KeyStore, encryptedFile: File): String {
            val source = encryptedFile.source().buffer()
            // The first BLOCK_SIZE bytes are the IV and the rest is the ciphertext, mirroring the
            // layout create writes.
            val iv = source.readByteArray(BLOCK_SIZE.toLong())
            val pass = source.readByteArray()
            source.close()

            val key = ks.getKey(KEY_NAME, null)
            val decrypted = Cipher.getInstance(CIPHER_ALG_MODE_PADDING)
                .apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv)) }
                .doFinal(pass)

            return String(toChars(decrypted))
        }

        fun toChars(bytes: ByteArray): CharArray = ByteBuffer.wrap(bytes)
            .let {
                Charsets.UTF_8.decode(it)
            }.let {
                // Only the chars up to limit are copied, since the decoded buffer may have spare
                // capacity; then the decoded chars and the decrypted input bytes are both wiped.
                val defChars = it.array().copyOf(it.limit())
                it.array().fill(Char.MIN_VALUE)
                bytes.fill(0)
                defChars
            }
    }
}
