// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Base class of the stored models. Each model has its own table with an "Id" key and one column
 * per @Column field.
 */
public abstract class Model {

    /**
     * Transient so that Gson leaves it out of the JSON the app builds from models.
     */
    private transient Long id;

    public Model() {
    }

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row when the model has no id yet, otherwise updates the row with that id.
     */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        ContentValues values = new ContentValues();
        for (Field field : info.getFields()) {
            putValue(values, info.getColumnName(field), readField(field));
        }

        if (id == null) {
            id = db.insertOrThrow(info.getTableName(), null, values);
        } else {
            int updated = db.update(info.getTableName(), values, TableInfo.ID_COLUMN + " = ?",
                    new String[]{id.toString()});
            if (updated == 0) {
                // The row is gone (deleted earlier): store it again under the same id.
                values.put(TableInfo.ID_COLUMN, id);
                db.insertOrThrow(info.getTableName(), null, values);
            }
        }
        return id;
    }

    public final void delete() {
        if (id == null) {
            return;
        }
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), TableInfo.ID_COLUMN + " = ?",
                new String[]{id.toString()});
    }

    /**
     * Fills the id and the @Column fields from the current row of the cursor. Columns missing from
     * the cursor are left alone.
     */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(TableInfo.ID_COLUMN);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            id = cursor.getLong(idIndex);
        }
        for (Field field : info.getFields()) {
            int index = cursor.getColumnIndex(info.getColumnName(field));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            if (type == int.class) {
                value = cursor.getInt(index);
            } else if (type == long.class) {
                value = cursor.getLong(index);
            } else {
                value = cursor.getString(index);
            }
            writeField(field, value);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else {
            values.put(column, value.toString());
        }
    }

    private Object readField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeField(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
