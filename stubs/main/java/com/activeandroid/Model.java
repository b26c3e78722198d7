/*
 * Stand-in for ActiveAndroid's Model (served by no registry): a row of the table that the
 * subclass's @Table names, with a column for each @Column field and the primary key "Id".
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it once it has an id; returns the id. */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.database(getClass());
        ContentValues values = new ContentValues();
        try {
            // Other types, a Model field among them, are stored as their toString text, unlike
            // ActiveAndroid, which stores a Model reference as its id.
            for (Field field : columns(getClass())) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) values.putNull(column);
                else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
                else if (value instanceof Date) values.put(column, ((Date) value).getTime());
                else if (value instanceof byte[]) values.put(column, (byte[]) value);
                else if (value instanceof Double || value instanceof Float) values.put(column, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(column, ((Number) value).longValue());
                else values.put(column, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (mId == null) {
            mId = db.insert(table, null, values);
        } else {
            db.update(table, values, "Id=?", new String[] {mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            ActiveAndroid.database(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id=?", new String[] {mId.toString()});
        }
    }

    /** Rows of the same table are equal when they have the same id. */
    @Override
    public boolean equals(Object obj) {
        if (mId == null || obj == null || obj.getClass() != getClass()) {
            return this == obj;
        }
        return mId.equals(((Model) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? System.identityHashCode(this) : 31 * getClass().hashCode() + mId.hashCode();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** Makes the object of the cursor's current row. */
    static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            // Each load makes a new object, unlike ActiveAndroid, which hands back its cached
            // object for a row id already loaded.
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columns(type)) {
                int i = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> t = field.getType();
                if (cursor.isNull(i)) continue;
                if (t == int.class || t == Integer.class) field.set(model, cursor.getInt(i));
                else if (t == long.class || t == Long.class) field.set(model, cursor.getLong(i));
                else if (t == short.class) field.set(model, cursor.getShort(i));
                else if (t == byte.class) field.set(model, (byte) cursor.getInt(i));
                else if (t == float.class || t == Float.class) field.set(model, cursor.getFloat(i));
                else if (t == double.class || t == Double.class) field.set(model, cursor.getDouble(i));
                else if (t == boolean.class || t == Boolean.class) field.set(model, cursor.getInt(i) != 0);
                else if (t == Date.class) field.set(model, new Date(cursor.getLong(i)));
                else if (t == byte[].class) field.set(model, cursor.getBlob(i));
                else if (t == String.class) field.set(model, cursor.getString(i));
                else if (t == char.class) field.set(model, cursor.getString(i).charAt(0));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
