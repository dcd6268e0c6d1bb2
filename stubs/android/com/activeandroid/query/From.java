// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * The table part of a Select or Delete, with its where, order and limit clauses.
 */
public final class From {

    private final String prefix;
    private final Class<? extends Model> type;
    private final String tableName;
    private final List<String> whereClauses = new ArrayList<>();
    private final List<String> whereArgs = new ArrayList<>();
    private String orderBy;
    private String limit;

    From(String prefix, Class<? extends Model> type) {
        this.prefix = prefix;
        this.type = type;
        this.tableName = Cache.getTableInfo(type).getTableName();
    }

    public From where(String clause) {
        whereClauses.add(clause);
        return this;
    }

    /**
     * The args fill the ? placeholders of the clause; they are bound as strings.
     */
    public From where(String clause, Object... args) {
        whereClauses.add(clause);
        for (Object arg : args) {
            whereArgs.add(String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(prefix).append(" FROM ").append(tableName);
        for (int i = 0; i < whereClauses.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(whereClauses.get(i)).append(")");
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    /**
     * Runs the query. A Select returns the rows as new model instances; a Delete returns an empty
     * list.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        Cache.getTableInfo(type);
        SQLiteDatabase db = Cache.openDatabase();
        String[] args = whereArgs.toArray(new String[0]);
        List<T> result = new ArrayList<>();

        if (prefix.startsWith("DELETE")) {
            db.execSQL(toSql(), args);
            return result;
        }

        Cursor cursor = db.rawQuery(toSql(), args);
        try {
            while (cursor.moveToNext()) {
                Model model = type.getDeclaredConstructor().newInstance();
                model.loadFromCursor(cursor);
                result.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The first row, or null when there is none.
     */
    public <T extends Model> T executeSingle() {
        limit = "1";
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }
}
