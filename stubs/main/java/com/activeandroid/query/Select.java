/*
 * Stand-in for ActiveAndroid's Select (served by no registry): a SELECT of whole rows of a Model
 * table, with a WHERE clause whose arguments are bound as parameters (booleans as 0/1, dates as
 * milliseconds), an ORDER BY, LIMIT and OFFSET.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Query;

import java.util.List;

public final class Select {

    public From from(Class<? extends Model> type) {
        return new From(type);
    }

    public static final class From {
        private final Class<? extends Model> type;
        private String where;
        private Object[] arguments = new Object[0];
        private String orderBy;
        private Integer limit;
        private Integer offset;

        From(Class<? extends Model> type) {
            this.type = type;
        }

        public From where(String clause, Object... args) {
            where = clause;
            arguments = args;
            return this;
        }

        public From orderBy(String order) {
            orderBy = order;
            return this;
        }

        public From limit(int count) {
            limit = count;
            return this;
        }

        public From offset(int count) {
            offset = count;
            return this;
        }

        public <T extends Model> List<T> execute() {
            return Query.rows(type, where, arguments, orderBy, limit, offset);
        }

        public <T extends Model> T executeSingle() {
            List<T> rows = Query.rows(type, where, arguments, orderBy, 1, offset);
            return rows.isEmpty() ? null : rows.get(0);
        }
    }
}
