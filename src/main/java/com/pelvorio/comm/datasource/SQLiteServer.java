/*
 * Wraps an Android SQLiteDatabase, opened in the constructor, with transaction control, schema
 * helpers and CRUD methods. The CRUD methods build SQL text from maps through the inherited
 * getWhereString and getSQLValueString. Query methods turn each cursor row into a list or a
 * column-name map, picking the Java type from each column's storage class. Failures are caught,
 * the statement is logged with Log.e, and -1, false or null is returned depending on the method.
 * begin must come before commit or rollback; both end the transaction, but only commit marks it
 * successful.
 */
package com.pelvorio.comm.datasource;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.StringJoiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteServer extends SQLServer {
    /**
     * Stays null if opening fails, and later calls then fail inside their try blocks and return
     * their failure value.
     */
    private SQLiteDatabase _db;

    private static String quoteName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Any exception while opening is swallowed, leaving _db null.
     */
    public SQLiteServer(Context ctx, String dbpath) {
        try {
            _db = ctx.openOrCreateDatabase(dbpath, Context.MODE_PRIVATE, null);
        } catch (Exception e) {
        }
    }

    public int begin() {
        try {
            _db.beginTransaction();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Marking the transaction successful before ending it is what persists the work; any exception
     * returns -1.
     */
    public int commit() {
        try {
            _db.setTransactionSuccessful();
            _db.endTransaction();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Ending the transaction without setTransactionSuccessful discards its changes.
     */
    public int rollback() {
        try {
            _db.endTransaction();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Only the first space-separated word is treated as the column name. For example, "age integer
     * default 0" checks for age and, if it is missing, runs alter table ... add column age integer
     * default 0. If the column already exists it returns true without altering the table.
     */
    public boolean addColumnWhenNotExists(String table, String colum) {
        String[] kv = colum.split(" ");
        if (isColumnsExists(table, kv[0])) {
            return true;
        }
        return execute(String.format("alter table %s add column %s", table, colum));
    }

    /**
     * The index name is IDX_ plus the upper-cased table and column names joined by underscores.
     * For example, table user with columns {name, age} gives IDX_USER_NAME_AGE on user (name,age).
     */
    public boolean createIndex(String table, String[] colums) {
        String[] ucolums = new String[colums.length];
        int i = 0;
        for (String key : colums) {
            ucolums[i++] = key.toUpperCase();
        }
        return execute(String.format("create index if not exists IDX_%s_%s on %s (%s)",
                table.toUpperCase(),
                Api.join(ucolums, "_", colums.length),
                table,
                Api.join(colums, ",", colums.length)));
    }

    /**
     * Counts the rows of a limit-1 query, so it returns 1 on a match, 0 on none and -1 on error.
     * An empty key map adds no where clause, so any row in the table counts.
     */
    public int exists(String table, Map<String, ?> key) {
        String strsql = String.format("select * from %s %s limit 1", quoteName(table), getWhereString(key, null));
        try {
            Cursor cursor = _db.rawQuery(strsql, null);
            if (cursor == null) {
                return -1;
            }
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            Log.e("sqlite", strsql);
            return -1;
        }
    }

    /**
     * Fallback for API levels below 11: it reads the storage class from the SQLiteCursor's window
     * at the cursor's current row. Its constants equal Cursor's FIELD_TYPE values, so callers
     * compare its result against Cursor constants. It returns -1 when no check matches.
     */
    static class DbCompat {
        protected static final int FIELD_TYPE_NULL = 0;
        protected static final int FIELD_TYPE_INTEGER = 1;
        protected static final int FIELD_TYPE_FLOAT = 2;
        protected static final int FIELD_TYPE_STRING = 3;
        protected static final int FIELD_TYPE_BLOB = 4;

        static int getType(Cursor cursor, int i) throws Exception {
            final CursorWindow window = ((SQLiteCursor) cursor).getWindow();
            int pos = cursor.getPosition();
            if (window.isNull(pos, i)) {
                return FIELD_TYPE_NULL;
            } else if (window.isLong(pos, i)) {
                return FIELD_TYPE_INTEGER;
            } else if (window.isFloat(pos, i)) {
                return FIELD_TYPE_FLOAT;
            } else if (window.isString(pos, i)) {
                return FIELD_TYPE_STRING;
            } else if (window.isBlob(pos, i)) {
                return FIELD_TYPE_BLOB;
            }
            return -1;
        }
    }

    /**
     * Returns one list per row, in column order, or an empty list when no rows match. Integers are
     * read with getInt and floats with getFloat. A query that throws returns null.
     */
    public List<List<?>> select(String sql) {
        Cursor cursor;
        try {
            cursor = _db.rawQuery(sql, null);
        } catch (Exception e) {
            Log.e("sqlite", sql);
            return null;
        }
        if (cursor == null)
            return null;
        List<List<?>> o = new ArrayList<>();
        while (cursor.moveToNext()) {
            int col = cursor.getColumnCount();
            List<Object> line = new ArrayList<Object>();
            for (int i = 0; i < col; i++) {
                // If DbCompat throws, type stays -1 and the column falls through to the final
                // getString branch.
                int type = -1;
                if (Build.VERSION.SDK_INT >= 11) {
                    type = cursor.getType(i);
                } else {
                    try {
                        type = DbCompat.getType(cursor, i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (Cursor.FIELD_TYPE_INTEGER == type) {
                    line.add(cursor.getInt(i));
                } else if (Cursor.FIELD_TYPE_FLOAT == type) {
                    line.add(cursor.getFloat(i));
                } else if (Cursor.FIELD_TYPE_STRING == type) {
                    line.add(cursor.getString(i));
                } else if (type == Cursor.FIELD_TYPE_NULL) {
                    line.add(null);
                } else if (Cursor.FIELD_TYPE_BLOB == type) {
                    line.add(cursor.getBlob(i));
                } else {
                    line.add(cursor.getString(i));
                }
            }
            o.add(line);
        }
        cursor.close();
        return o;
    }

    /**
     * Field names are joined unquoted while the table name is quoted; an empty key map selects
     * every row.
     */
    public List<List<?>> select(String table, List<String> field, Map<String, ?> key) {
        String where = getWhereString(key, null);
        return select(String.format("select %s from %s %s", StringJoiner.join(",", field.toArray(new String[field.size()])), quoteName(table), where));
    }

    /**
     * Detects a column by comparing, case-insensitively, the column names of a one-row query on
     * the unquoted table name. Errors are logged and give false.
     */
    public boolean isColumnsExists(String table, String column) {
        String strsql = String.format("select * from %s limit 1", table);
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery(strsql, null);
            if (cursor == null)
                return false;
            int col = cursor.getColumnCount();
            for (int i = 0; i < col; i++) {
                if (cursor.getColumnName(i).equalsIgnoreCase(column)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("sqlite", strsql);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Uses the same type mapping as select(String), but each row is a map keyed by column name, so
     * duplicate column names keep only the last value. Here a DbCompat failure is not caught per
     * column: it aborts the whole call, which returns null. The cursor is closed in finally.
     */
    public List<Map<String, Object>> selectAsDict(String sql) {
        Cursor cursor = null;
        try {
            cursor = _db.rawQuery(sql, null);
            if (cursor == null)
                return null;
            List<Map<String, Object>> o = new ArrayList<>();
            while (cursor.moveToNext()) {
                Map<String, Object> line = new HashMap<String, Object>();
                int col = cursor.getColumnCount();
                for (int i = 0; i < col; i++) {
                    int type;
                    if (Build.VERSION.SDK_INT >= 11) {
                        type = cursor.getType(i);
                    } else {
                        type = DbCompat.getType(cursor, i);
                    }
                    if (Cursor.FIELD_TYPE_INTEGER == type) {
                        line.put(cursor.getColumnName(i), cursor.getInt(i));
                    } else if (Cursor.FIELD_TYPE_FLOAT == type) {
                        line.put(cursor.getColumnName(i), cursor.getFloat(i));
                    } else if (Cursor.FIELD_TYPE_STRING == type) {
                        line.put(cursor.getColumnName(i), cursor.getString(i));
                    } else if (type == Cursor.FIELD_TYPE_NULL) {
                        line.put(cursor.getColumnName(i), null);
                    } else if (Cursor.FIELD_TYPE_BLOB == type) {
                        line.put(cursor.getColumnName(i), cursor.getBlob(i));
                    } else {
                        line.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                o.add(line);
            }
            return o;
        } catch (Exception e) {
            Log.e("sqlite", sql);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Map<String, Object>> selectAsDict(String table, Map<String, ?> key) {
        String where = getWhereString(key, null);
        return selectAsDict(String.format("select * from %s %s", quoteName(table), where));
    }

    /**
     * An empty key map yields no where clause, so every row is deleted. It returns 0 on success
     * however many rows matched.
     */
    public int remove(String table, Map<String, ?> key) {
        String strsql = String.format("delete from %s %s", quoteName(table), getWhereString(key, null));
        try {
            _db.execSQL(strsql);
            Log.w("sqlite", strsql);
        } catch (Exception e) {
            Log.e("sqlite", strsql);
            return -1;
        }
        return 0;
    }

    /**
     * Each value entry becomes "name"=literal, and a null value sets the column to NULL. For
     * example, value {qty:3} with key {id:7} gives update "t" set "qty"=3 where "id" = 7. An empty
     * key map updates every row.
     */
    public int update(String table, Map<String, ?> value, Map<String, ?> key) {
        String where = getWhereString(key, null);
        List<String> setvalues = new ArrayList<>();
        for (String f : value.keySet()) {
            setvalues.add(String.format("%s=%s", quoteName(f), getSQLValueString(value.get(f))));
        }
        String setValueString = StringJoiner.join(",", setvalues.toArray(new String[setvalues.size()]));
        String strsql = String.format("update %s set %s %s", quoteName(table), setValueString, where);
        try {
            _db.execSQL(strsql);
            Log.w("sqlite", strsql);
        } catch (Exception e) {
            Log.e("sqlite", strsql);
            return -1;
        }
        return 0;
    }

    /**
     * Implements the abstract insert with no keyFields, so success means a non-null result.
     */
    public boolean insert(String table, Map<String, Object> row) {
        return insert(table, row, null) != null;
    }

    /**
     * Entries with null values are left out of the column list, so those columns take their
     * defaults. With keyFields null, an empty map signals success. Otherwise the stored row is
     * read back: a single key field missing from the row is treated as auto-assigned and matched
     * against last_insert_rowid(), and in every other case the row's own key values form the where
     * clause. It returns null if the insert fails or the read-back finds nothing.
     */
    public Map<String, Object> insert(String table, Map<String, ?> row, String[] keyFields) {
        List<String> fields = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (String k : row.keySet()) {
            Object value = row.get(k);
            if (value == null)
                continue;
            fields.add(quoteName(k));
            values.add(getSQLValueString(value));
        }
        String strsql = String.format("insert into %s (%s) values (%s)", quoteName(table), StringJoiner.join(",", fields), StringJoiner.join(",", values));
        try {
            _db.execSQL(strsql);
            Log.w("sqlite", strsql);
        } catch (Exception e) {
            Log.e("sqlite", strsql);
            return null;
        }

        if (keyFields != null) {
            // For example, keyFields {id} with no id in the row gives select * from "t" where
            // "id"=(select last_insert_rowid()).
            if (keyFields.length == 1 && row.get(keyFields[0]) == null) {
                String key = keyFields[0];
                strsql = String.format("select * from %s where %s=(select last_insert_rowid());", quoteName(table), quoteName(key));
            } else {
                String where = getWhereString(row, keyFields);
                strsql = String.format("select * from %s %s", quoteName(table), where);
            }


            List<Map<String, Object>> re = selectAsDict(strsql);
            if (re != null && re.size() != 0) {
                return re.get(0);
            }
            return null;
        } else {
            return new HashMap<String, Object>();
        }
    }

    @Override
    public boolean execute(String s) {
        try {
            // Splits on every semicolon and runs each piece separately, because execSQL runs one
            // statement at a time. A trailing semicolon leaves no empty piece, since split drops
            // trailing empty strings. The first failing piece stops the loop and returns false,
            // and earlier pieces stay applied.
            String[] run = s.split("\\;");
            for (String line : run) {
                _db.execSQL(line);
            }
        } catch (Exception e) {
            Log.e("sqlite", s);
            return false;
        }
        return true;
    }
}
