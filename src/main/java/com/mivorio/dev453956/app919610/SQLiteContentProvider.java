/*
 * Base provider that wraps each write in a transaction. onCreate stores the subclass's
 * SQLiteOpenHelper, and insert, update and delete each open its writable database, begin a
 * transaction and call their InTransaction hook. The transaction is marked successful only if the
 * hook returns, so a thrown exception rolls the work back in endTransaction and reaches the
 * caller. Hooks must write through the same openHelper for their work to be inside that
 * transaction, and queries are not wrapped.
 */
package com.mivorio.dev453956.app919610;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of a provider over one SQLite database: insert, update and delete each run their hook in a
 * transaction of the database that getDatabaseHelper opens.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Null until onCreate runs.
     */
    protected SQLiteOpenHelper openHelper;

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri insertInTransaction(Uri uri, ContentValues values);

    public abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // Only the helper is created here. The database itself opens on the first
        // getWritableDatabase call, so onCreate stays cheap.
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // If the hook throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back everything the hook wrote.
            Uri result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    // Tells the observers of the URI (the screens' loaders) that its rows changed.
    protected void notifyChange(Uri uri) {
        // Passing false means no sync to the network is requested.
        getContext().getContentResolver().notifyChange(uri, null, false);
    }
}
