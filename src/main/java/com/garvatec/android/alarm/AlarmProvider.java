/*
 * Exposes the "alarm" table of the database opened by PolyDatabaseHelper as a ContentProvider
 * under the authority com.garvatec.android.alarm. A UriMatcher sorts URIs into all alarms, one
 * alarm by id, or all alarms of a zone. query accepts all three forms, insert accepts only the
 * collection, and update accepts only a single id. delete handles all three forms, notifies
 * observers and then asks AlarmScheduler to reschedule from the remaining rows.
 */
package com.garvatec.android.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.poly.PolyDatabaseHelper;

import name.raltelio.common.BaseApp;

/**
 * The Alarms provider supplies info about Alarm Clock
 */
public class AlarmProvider extends ContentProvider {
	private static final BaseApp.LogState debugConfig = BaseApp.LOG_STATE;

    private SQLiteOpenHelper dbHelper;

	/**
	 * Maps URIs to the ALARM, ALARM_ID and ZONE_ID codes; unmatched URIs give NO_MATCH, which
	 * every method rejects with an exception.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ALARM = 1;
    private static final int ALARM_ID = 2;
	private static final int ZONE_ID = 3;

	static {
        uriMatcher.addURI("com.garvatec.android.alarm", "alarm", ALARM);
        // The "#" wildcard matches only a numeric segment, so path segment 1 is always a number
        // for ALARM_ID and ZONE_ID.
        uriMatcher.addURI("com.garvatec.android.alarm", "alarm/#", ALARM_ID);
		uriMatcher.addURI("com.garvatec.android.alarm", "zone/#", ZONE_ID);
	}

    /**
     * Base URI for the collection; insert appends the new row id to it.
     */
    public static final Uri alarmContentUri = Uri.parse("content://com.garvatec.android.alarm/alarm");
    public static final Uri zoneContentUri = Uri.parse("content://com.garvatec.android.alarm/zone");

	/**
	 * Deletes alarms: all matching ones, a single alarm by ID, or all alarms of a zone.
	 */
	public int delete(final Uri uri, final String where, final String[] whereArgs) {

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		String alarmId;
		switch(uriMatcher.match(uri)) {
			case ALARM:
				count = db.delete("alarm", where, whereArgs);
				break;
			case ALARM_ID:
				// The id from the path is combined with any caller selection by AND, so the caller
				// can only narrow the delete.
				alarmId = uri.getPathSegments().get(1);
				count = db.delete("alarm",
						TextUtils.isEmpty(where) ? "_id=" + alarmId
								: "(_id=" + alarmId + ") AND (" + where + ")",
						whereArgs);
				// A deleted alarm must not ring again from a pending snooze.
				AlarmScheduler.cancelSnoozeFor(getContext(), Integer.valueOf(alarmId));
				break;
			case ZONE_ID:
				alarmId = uri.getPathSegments().get(1);
				count = db.delete("alarm",
						TextUtils.isEmpty(where) ? "geozone_id = " + alarmId
								: "(geozone_id = " + alarmId + ") AND (" + where + ")",
						whereArgs);
				// Deleting a zone's rows also changes the full alarm list, so observers of the
				// collection URI are told as well as those of the zone URI.
				getContext().getContentResolver().notifyChange(alarmContentUri, null);
				break;
			default:
				throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		// Runs after each successful delete, so the next scheduled alarm reflects the remaining
		// rows.
		AlarmScheduler.scheduleNext(getContext());
		return count;
	}

	@Override
	public String getType(final Uri uri) {
		switch (uriMatcher.match(uri)) {
			case ALARM:
				return "vnd.android.cursor.dir/alarm";
			case ALARM_ID:
				return "vnd.android.cursor.item/alarm";
			default:
				// Zone URIs and unmatched URIs have no MIME type here and throw.
				throw new IllegalArgumentException("Unknown URL");
		}
	}

	/**
	 * Creates a new row for a given uri
	 */
	public Uri insert(final Uri uri, final ContentValues initialValues) {
		if(uriMatcher.match(uri) != ALARM) {
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}

		// Copies the values so the caller's ContentValues is not changed by the insert.
		final ContentValues values = new ContentValues(initialValues);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// "label" is the null-column hack, which lets an empty values set still insert a row.
		final long rowId = db.insert("alarm", "label", values);
		// SQLiteDatabase.insert returns -1 on failure, which is turned into an exception.
		if(rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		if(debugConfig.enabled) Log.d("AlarmProvider", "Added alarm rowId = " + rowId);

		final Uri newUri = ContentUris.withAppendedId(alarmContentUri, rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	/**
	 * Initializes the content provider when it is created.
	 */
	@Override
	public boolean onCreate() {
		// Only creates the helper; the database itself opens on the first getWritableDatabase or
		// getReadableDatabase call.
		dbHelper = new PolyDatabaseHelper(getContext());

		return true;
	}

	/**
	 * Queries all alarms, a single alarm by ID appended to the uri, or all alarms of a zone.
	 */
	@Override
    public Cursor query(final Uri uri, final String[] projectionIn, String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch(uriMatcher.match(uri)) {
            case ALARM: // get all alarm info
                qb.setTables("alarm");
                break;
            case ALARM_ID: // get a particular alarm
                qb.setTables("alarm");
                // The id restriction is fixed in the builder; SQLiteQueryBuilder joins any caller
                // selection to it with AND.
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;
			case ZONE_ID: // get all alarms for timezone
				qb.setTables("alarm");
				final String zoneId;
				try {
					zoneId = uri.getPathSegments().get(1);
				} catch(final IndexOutOfBoundsException ex) {
					throw new IllegalArgumentException("Missing zone ID in URL " + uri);
				}
				qb.appendWhere("geozone_id = " + zoneId);
				break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

		// Grouping and having are not used; projection, selection and sort order pass through
		// unchanged.
		final Cursor ret = qb.query(dbHelper.getReadableDatabase(), projectionIn, selection,
				selectionArgs, null, null, sortOrder);

        if (ret == null) {
			if(debugConfig.enabled) Log.w("AlarmProvider", "Alarms.query: failed");
        } else {
            // Lets returned cursors be notified by the notifyChange calls in insert, update and
            // delete.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

	public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
		int count;
		String alarmId;
		final int match = uriMatcher.match(uri);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (match) {
			case ALARM_ID:
				alarmId = uri.getPathSegments().get(1);
				// The row is chosen by the parsed id alone; the where and whereArgs parameters are
				// not used.
				long id = Long.parseLong(alarmId);
				count = db.update("alarm", values,
						"_id=" + id, null);
				if(debugConfig.enabled) Log.d("AlarmProvider", "*** notifyChange() rowId: " + id + " url " + uri);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				// Bulk updates of the collection and zone URIs are not allowed.
				throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}
		return count;
	}
}
