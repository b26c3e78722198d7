/*
 * Stand-in for ActiveAndroid (served by no registry): opens the app's SQLite database and makes
 * the table of each Model class, with its indexes, from the annotations on first use.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteDatabase database;
    private static final Set<Class<?>> tables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (database == null) {
            database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        }
    }

    public static synchronized void dispose() {
        if (database != null) {
            database.close();
        }
        database = null;
        tables.clear();
    }

    /** The database, with the table of the given class made. */
    static synchronized SQLiteDatabase database(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        // Each table is made here on first use, unlike ActiveAndroid, which makes all tables when
        // the database is first opened.
        if (tables.add(type)) {
            String table = tableName(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.columns(type)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ').append(sqlType(field.getType()));
            }
            database.execSQL(sql.append(')').toString());
            for (Field field : Model.columns(type)) {
                String column = field.getAnnotation(Column.class).name();
                if (field.getAnnotation(Column.class).index()) {
                    database.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column + " ON " + table + " (" + column + ")");
                }
            }
        }
        return database;
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == byte[].class) return "BLOB";
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) return "REAL";
        return "INTEGER";
    }
}
