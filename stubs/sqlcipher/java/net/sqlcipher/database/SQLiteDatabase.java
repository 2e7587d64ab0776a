/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on the JVM
 * under Robolectric. Only the members the app calls, handed on to Android's own SQLite.
 * It has NO encryption: keys and cipher PRAGMAs are accepted and ignored, and files are plain
 * SQLite. The SQLCipher statements the app runs through rawExecSQL keep their meaning for the
 * data: ATTACH ... KEY attaches the file, and SELECT sqlcipher_export('x') copies every table, its
 * rows, indexes, triggers and views from the main database into the attached one x.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private static final Pattern CIPHER_PRAGMA =
            Pattern.compile("(?is)\\s*PRAGMA\\s+(\\w+\\.)?(cipher\\w*|kdf_iter)\\s*=.*");
    private static final Pattern ATTACH_WITH_KEY =
            Pattern.compile("(?is)\\s*(ATTACH\\s+(?:DATABASE\\s+)?'(?:[^']|'')*'\\s+AS\\s+\\w+)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");
    private static final Pattern EXPORT =
            Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE =
            Pattern.compile("(?is)^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|TRIGGER|VIEW)\\s+)");

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * SQLCipher loads its native libraries here; Android's SQLite needs none.
     */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Runs one statement and drops any result rows, as SQLCipher's rawExecSQL does.
     */
    public void rawExecSQL(String sql) {
        Matcher m;
        if (CIPHER_PRAGMA.matcher(sql).matches()) {
            return; // cipher settings: nothing is encrypted here
        }
        if ((m = ATTACH_WITH_KEY.matcher(sql)).matches()) {
            db.execSQL(m.group(1));
        } else if ((m = EXPORT.matcher(sql)).matches()) {
            export(m.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    /**
     * sqlcipher_export: recreates the main database's schema in the attached database and copies
     * every row, tables first, then the AUTOINCREMENT counters, then indexes, triggers and views.
     * user_version is not copied.
     */
    private void export(String schema) {
        List<String[]> tables = new ArrayList<>();
        List<String> others = new ArrayList<>();
        boolean sequence = false;
        try (Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL", null)) {
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (name.startsWith("sqlite_")) {
                    sequence |= name.equals("sqlite_sequence");
                } else if ("table".equals(c.getString(0))) {
                    tables.add(new String[]{name, c.getString(2)});
                } else {
                    others.add(c.getString(2));
                }
            }
        }
        db.beginTransaction();
        try {
            for (String[] table : tables) {
                String quoted = "\"" + table[0].replace("\"", "\"\"") + "\"";
                db.execSQL(CREATE.matcher(table[1]).replaceFirst("$1" + schema + "."));
                db.execSQL("INSERT INTO " + schema + "." + quoted + " SELECT * FROM main." + quoted);
            }
            if (sequence) {
                db.execSQL("DELETE FROM " + schema + ".sqlite_sequence");
                db.execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            for (String sql : others) {
                db.execSQL(CREATE.matcher(sql).replaceFirst("$1" + schema + "."));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }

    /**
     * Stand-in only: the Android database this one hands on to (the ORMLite bridge stand-in
     * builds its connection on it).
     */
    public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return db;
    }
}
