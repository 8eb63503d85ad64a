/*
 * Builds the SQL text shared by concrete servers: it renders Java values as SQL literals, turns
 * key maps into equality WHERE clauses and assembles a CREATE TABLE statement from field
 * definitions. Subclasses supply execute and the map-based insert. The array-based insert converts
 * its rows with JSONHelper.toMap and hands them to the map form. createTableWhenNotExists passes
 * its finished statement to execute.
 */
package com.pelvorio.comm.datasource;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public abstract class SQLServer implements ISQLServer {
    /**
     * Linear scan using equals, so item must be non-null because item.equals is called on it.
     */
    boolean inArray(String[] arr, String item) {
        for (int i = 0; i < arr.length; i++) {
            if (item.equals(arr[i]))
                return true;
        }
        return false;
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
     */
    private static String quoteName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Strings and unrecognized objects become single-quoted literals with embedded quotes doubled,
     * so O'Neil becomes 'O''Neil'. Dates are formatted in local time to the second. Numbers and
     * booleans are written bare, so true renders as true.
     */
    protected String getSQLValueString(Object value) {
        if (value == null)
            return "null";
        if (value instanceof String) {
            return String.format("'%s'", value.toString().replace("'", "''"));
        } else if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
        } else if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        else
            return String.format("'%s'", value.toString().replace("'", "''"));
    }


    /**
     * Joins one comparison per map entry with "and", skipping keys not in keyFields when keyFields
     * is non-null. A null value produces "is null" because "= null" never matches in SQL. For
     * example, {id:5, name:null} gives where "id" = 5 and "name" is null, in the map's iteration
     * order. If no entry qualifies it returns "", so the caller's statement applies to every row.
     */
    protected String getWhereString(Map<String, ?> key, String[] keyFields) {
        String r = "";
        for (String k : key.keySet()) {
            if (keyFields != null && !inArray(keyFields, k))
                continue;
            Object value = key.get(k);
            String cmp;
            if (value == null) {
                cmp = String.format("%s is null", quoteName(k));
            } else {
                cmp = String.format("%s = %s", quoteName(k), getSQLValueString(value));
            }
            if (!r.isEmpty()) {
                r += " and ";
            }
            r += cmp;
        }
        if (!r.isEmpty()) {
            r = "where " + r;
        }
        return r;
    }

    abstract boolean insert(String table, Map<String, Object> map);

    public boolean insert(String table, Object[][] table_raw) {
        Map<String, Object> map = JSONHelper.toMap(table_raw);
        return insert(table, map);
    }

    public boolean createTableWhenNotExists(String tableName, String[][] fields) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (String[] kvs : fields) {
            // Each definition array is joined with spaces, so {"id","integer"} becomes id integer.
            String kvString = Api.join(kvs, " ", -1);
            if(stringBuilder.length() > 0){
                stringBuilder.append("\n,"+kvString);
            } else {
                stringBuilder.append(kvString);
            }
        }
        // Definitions are separated by a newline and a leading comma, and the table name is
        // inserted unquoted.
        return execute(String.format("create table if not exists %s(\n%s\n);", tableName, stringBuilder.toString()));
    }

    abstract boolean execute(String sql);
}
