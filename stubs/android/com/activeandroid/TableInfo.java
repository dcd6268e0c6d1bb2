// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table name and @Column fields of one model class.
 */
public final class TableInfo {

    public static final String ID_COLUMN = "Id";

    private final String tableName;
    private final List<Field> fields = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();

        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    // This stub accepts only int, long and String columns and the constructor
                    // throws on any other field type, whereas ActiveAndroid maps many more types.
                    sqlType(field.getType());
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName)
                .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            sql.append(", \"").append(getColumnName(field)).append("\" ").append(sqlType(field.getType()));
        }
        return sql.append(")").toString();
    }

    /** The models hold int, long and String columns. */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class) {
            return "INTEGER";
        }
        if (type == String.class) {
            return "TEXT";
        }
        throw new IllegalArgumentException("Unsupported column type: " + type.getName());
    }
}
