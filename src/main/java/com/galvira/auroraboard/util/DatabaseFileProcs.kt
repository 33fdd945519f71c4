package com.galvira.auroraboard.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log

import java.io.File

/**
 * Makes the local database file from the bundled schema asset. The stored PRAGMA user_version is
 * set in the same transaction as the schema, so a file left half made by a crash still reads as
 * older and is made anew on the next start.
 */
object DatabaseFileProcs {
    private const val SCHEMA_ASSET = "schema.sql"

    /**
     * Returns the file name.extension in the app's database directory, ready to open read-write.
     * An existing file is kept when its stored version is at least version. Otherwise it is
     * deleted and made anew, which drops every local row: synced tables come back with the next
     * full sync. Returns null when the file cannot be made.
     */
    fun createOrUpgradeDatabaseFile(context: Context, name: String, version: Int, extension: String): File? {
        val file = context.getDatabasePath("$name.$extension")

        if (file.exists() && readVersion(file) >= version) return file

        Log.d("<AuroraBoard>", "<createOrUpgradeDatabaseFile> Making ${file.name} at version $version.")

        try {
            // deleteDatabase also removes the journal files of the old file.
            SQLiteDatabase.deleteDatabase(file)
            file.parentFile?.mkdirs()

            val statements = readSchemaStatements(context)
            val database = SQLiteDatabase.openOrCreateDatabase(file, null)
            try {
                database.beginTransaction()
                try {
                    statements.forEach { database.execSQL(it) }
                    // Committed together with the schema, so the version never outlives a failed
                    // build.
                    database.version = version
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            } finally {
                database.close()
            }
        } catch (err: Exception) {
            Log.d("<AuroraBoard>", "<createOrUpgradeDatabaseFile> Could not make ${file.name}. $err")
            return null
        }

        return file
    }

    /**
     * An unreadable file counts as version 0, so it is made anew.
     */
    private fun readVersion(file: File): Int {
        return try {
            val database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            try {
                database.version
            } finally {
                database.close()
            }
        } catch (err: SQLiteException) {
            Log.d("<AuroraBoard>", "<createOrUpgradeDatabaseFile> Could not read the version of ${file.name}. $err")
            0
        }
    }

    /**
     * Lines starting with "--" are comments and are dropped. Statements end with a semicolon at
     * the end of a line, and the schema has no semicolon anywhere else.
     */
    private fun readSchemaStatements(context: Context): List<String> {
        val sql = context.assets.open(SCHEMA_ASSET).bufferedReader().use { it.readText() }

        return sql.lines()
            .filterNot { it.trimStart().startsWith("--") }
            .joinToString("\n")
            .split(Regex(";\\s*$", RegexOption.MULTILINE))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }
}
