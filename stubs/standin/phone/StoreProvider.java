// Shared part of the stand-ins for the phone's SMS/MMS, contacts and media stores, written from this
// project's queries, for runs and tests under Robolectric.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A provider on a database file of its context (so every instance of one provider class sees the
 * same data): query, update and delete on the table a URI names, with the conditions its path
 * implies before the caller's selection, and a change notification for each change.
 */
abstract class StoreProvider extends ContentProvider {

    private final String mName;
    private final String[] mSchema;
    SQLiteOpenHelper mHelper;

    StoreProvider(String name, String[] schema) {
        mName = name;
        mSchema = schema;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), mName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : mSchema) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a URI and its conditions; IllegalArgumentException for a URI the store lacks. */
    abstract Target target(Uri uri);

    void notifyChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        Cursor cursor = mHelper.getReadableDatabase().query(t.table, projection, t.where(selection), t.args(selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = mHelper.getWritableDatabase().update(t.table, values, t.where(selection), t.args(selectionArgs));
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = mHelper.getWritableDatabase().delete(t.table, t.where(selection), t.args(selectionArgs));
        if (count > 0) {
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The table a URI names, the conditions its path implies and the values it sets on insert. */
    static final class Target {
        String table;
        boolean byId;
        final List<String> where = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final ContentValues preset = new ContentValues();

        Target(String table) {
            this.table = table;
        }

        Target is(String column, String value, boolean preset) {
            where.add(column + " = ?");
            args.add(value);
            if (preset) {
                this.preset.put(column, value);
            }
            return this;
        }

        Target byId(String segment) {
            byId = true;
            return is("_id", String.valueOf(Long.parseLong(segment)), false);
        }

        String where(String selection) {
            List<String> all = new ArrayList<>(where);
            if (!TextUtils.isEmpty(selection)) {
                all.add("(" + selection + ")");
            }
            return all.isEmpty() ? null : TextUtils.join(" AND ", all);
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }
    }
}
