package com.telvofen.time.db

import android.content.Context
import com.telvofen.time.dao.util.ContextDbConfigSupplier
import com.telvofen.time.dao.util.DbConfig
import com.telvofen.time.dao.util.KeyStoreDbPasswordSupplier
import com.telvofen.time.dao.util.LegacyConfig
import com.telvofen.time.dao.util.ModernConfig
import com.telvofen.time.dao.util.migration.DbTool
import java.io.IOException
import net.sqlcipher.database.SQLiteDatabase

object SqlDbTool : DbTool {

    override fun encrypt(context: Context) {
        val dbConfig = ContextDbConfigSupplier.getDbConfig(context)
        // For example, version 11 is below 12 and gets converted, while version 12 returns here.
        if (!isEncryptionRequired(dbConfig)) return
        val config = ModernConfig(KeyStoreDbPasswordSupplier(context))

        // SQLCipher's native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(context)
        Migrator(
            context,
            dbConfig.nameExt,
            config.version,
            hook = getHook(context, dbConfig, config)
        ).migrate(dbConfig.password)

        // The encrypted copy already exists at this point, and a failed delete is thrown as an
        // IllegalStateException wrapping an IOException.
        if (!context.deleteDatabase(LegacyConfig.nameExt)) {
            throw IllegalStateException(IOException("Old database deleting was not successful"))
        }
    }

    private fun isEncryptionRequired(config: DbConfig): Boolean {
        return DbTool.ENCRYPT_VERSION > config.version
    }

    /**
     * encrypt only gets here for versions below ENCRYPT_VERSION, so from encrypt this always
     * returns the exporting hook.
     */
    private fun getHook(context: Context, config: DbConfig, modernConfig: DbConfig): PostKeyDatabaseHook = when {
        config.version < DbTool.ENCRYPT_VERSION -> object : PostKeyDatabaseHook {
            override fun postKey(database: SQLiteDatabase) {
                val attachedDbName = modernConfig.name

                //Old database needs cipher settings before migrating to a encrypted database
                database.applyDefaultPragma()
                val databasePath = context.getDatabasePath(modernConfig.nameExt)

                // The attached file is keyed with the modern config's password, so the exported
                // copy is encrypted under it.
                database.rawExecSQL(
                    "ATTACH DATABASE '${databasePath.absolutePath}' AS $attachedDbName KEY '${modernConfig.password}';"
                )
                //Apply the same cipher settings to the attached database
                database.applyDefaultPragma("$attachedDbName.")
                // Stamping user_version on the attached copy records it as ENCRYPT_VERSION.
                database.rawExecSQL("PRAGMA $attachedDbName.user_version = ${DbTool.ENCRYPT_VERSION}")

                //Copy the whole database into the attached encrypted one
                database.rawExecSQL("SELECT sqlcipher_export('$attachedDbName');")
                // Detaching before the hook returns leaves the opened database with only its own
                // file.
                database.rawExecSQL("DETACH DATABASE $attachedDbName;")
            }
        }
        else -> EmptyHook
    }

    /**
     * The prefix picks a schema: empty for the main database and "name." for an attached one, so
     * both get the same page size, kdf_iter and cipher.
     */
    internal fun SQLiteDatabase.applyDefaultPragma(prefix: String = "") {
        rawExecSQL("PRAGMA ${prefix}cipher_page_size = 2048;")
        rawExecSQL("PRAGMA ${prefix}kdf_iter = 20000;")
        rawExecSQL("PRAGMA ${prefix}cipher = 'aes-128-cfb';")
    }
}
