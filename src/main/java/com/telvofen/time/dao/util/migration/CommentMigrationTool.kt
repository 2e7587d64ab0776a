/*
 * Moves the configured comment user field out of each row's userfields column into a separate
 * comment column of the given table. It reads the comment field name from the Setting table and
 * loads every row's id and userfields. It splits each value and keeps only rows that produced a
 * comment. It then builds one UPDATE per kept row and runs them all in a single transaction.
 */
package com.telvofen.time.dao.util.migration

import android.database.Cursor
import com.telvofen.time.db.SQLiteDatabaseHolder
import com.telvofen.time.utils.comment.splitUserFieldsToCommentAndNonComment

internal object CommentMigrationTool {

    @JvmStatic
    fun moveCommentIntoSeparateColumn(tableName: String, dbHolder: SQLiteDatabaseHolder) {
        // A null setting skips the whole migration, so the target table is never queried.
        getCommentFieldSetting(dbHolder)
            ?.let { commentField ->
                dbHolder.database.rawQuery("SELECT _id, userfields FROM $tableName", emptyArray<String>())
                    .use(::getRawIdAndUserFields)
                    .map { constructRoster(it, commentField) }
                    .filter { it.commentField != null }
                    .map { constructUpdateStatement(tableName, it) }
                    .let { performMigrationIfNeeded(it, dbHolder) }
            }
    }

    private fun getCommentFieldSetting(holder: SQLiteDatabaseHolder): String? =
        holder.database.rawQuery("SELECT name FROM Setting WHERE id = ?", arrayOf("commentfield"))
            .use(::readCommentFieldSetting)

    /**
     * Returns the first column of the first row, or null when no Setting row matched.
     */
    private fun readCommentFieldSetting(cursor: Cursor) =
        if (cursor.count > 0) {
            cursor.moveToFirst()
            cursor.getString(0)
        } else null

    private fun getRawIdAndUserFields(cursor: Cursor) =
        mutableMapOf<String, String>().apply {
            while (cursor.moveToNext()) {
                // The declared non-null type makes Kotlin throw at this assignment if an _id is
                // NULL.
                val nonNullId: String = cursor.getString(0)
                put(nonNullId, cursor.getString(1)) //userfields can be NULL
            }
        }

    private fun constructRoster(entry: Map.Entry<String, String>, s: String) =
        splitUserFieldsToCommentAndNonComment(entry.value, s)
            .let { pair ->
                EntryUdfRoster(
                    entryId = entry.key,
                    commentField = pair.first,
                    nonCommentFields = pair.second
                )
            }

    /**
     * Values are inlined as SQL literals with single quotes doubled, so O'Brien becomes
     * 'O''Brien'. The earlier filter ensures commentField is non-null here.
     */
    private fun constructUpdateStatement(s: String, roster: EntryUdfRoster) =
        """UPDATE $s
               SET userfields = '${roster.nonCommentFields.escapeSingleQuotes()}',
                   comment = '${roster.commentField?.escapeSingleQuotes()}'
               WHERE _id = '${roster.entryId.escapeSingleQuotes()}'"""

    private fun String.escapeSingleQuotes() = replace("'", "''")

    /**
     * An empty list opens no transaction. If any statement throws, setTransactionSuccessful is
     * skipped and endTransaction rolls back every update.
     */
    private fun performMigrationIfNeeded(iterable: Iterable<String>, holder: SQLiteDatabaseHolder) {
        if (iterable.any()) {
            val database = holder.database
            database.beginTransaction()
            try {
                iterable.forEach { updateStatement -> database.execSQL(updateStatement) }

                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

}
