/*
 * Each function hands its receiver cursor and the column name straight to the Utility function of
 * the same name, so callers write cursor.getLongOr("x", 0) as if it were a Cursor method.
 */
package name.raltelio.common

import android.database.Cursor

// Column-name forms of the Utility cursor helpers.

fun Cursor.getStringOrNull(columnName: String): String? = Utility.getStringOrNull(this, columnName)

fun Cursor.getIntOrNull(columnName: String): Int? = Utility.getIntOrNull(this, columnName)

fun Cursor.getLongOrNull(columnName: String): Long? = Utility.getLongOrNull(this, columnName)

fun Cursor.getLongOr(columnName: String, replacement: Long): Long = Utility.getLongOr(this, columnName, replacement)

fun Cursor.getFloatOr(columnName: String, replacement: Float): Float = Utility.getFloatOr(this, columnName, replacement)
