/*
 * Part of the ActiveAndroid stand-in (served by no registry): runs the SELECT that query.Select
 * builds and makes a Model of each row.
 */
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Query {

    private Query() {
    }

    public static <T extends Model> List<T> rows(Class<? extends Model> type, String where, Object[] arguments, String orderBy, Integer limit, Integer offset) {
        String[] args = new String[arguments.length];
        for (int i = 0; i < args.length; i++) {
            Object value = arguments[i];
            args[i] = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM " + ActiveAndroid.tableName(type));
        if (where != null) sql.append(" WHERE ").append(where);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null || offset != null) sql.append(" LIMIT ").append(limit == null ? -1 : limit);
        if (offset != null) sql.append(" OFFSET ").append(offset);
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.database(type).rawQuery(sql.toString(), args)) {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T row = (T) Model.load(type, cursor);
                rows.add(row);
            }
        }
        return rows;
    }
}
