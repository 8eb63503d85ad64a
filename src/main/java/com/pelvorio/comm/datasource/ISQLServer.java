package com.pelvorio.comm.datasource;

import java.util.List;
import java.util.Map;

/**
 * Table-level database operations: transaction begin, commit and rollback, existence checks,
 * selects as row arrays or dicts, removes, updates and inserts, each naming a table and using a
 * key map as filter.
 */
public interface ISQLServer {
    int begin();
    int commit();
    int rollback();
    public int exists(String table, Map<String, ?> where);
    public List<List<?>> select(String table, List<String> items, Map<String, ?> where);
    public List<Map<String, Object>> selectAsDict(String table, Map<String, ?> where);
    public int remove(String table, Map<String, ?> where);
    public int update(String table, Map<String, ?> kvs, Map<String, ?> where);
    public Map<String, ?> insert(String table, Map<String, ?> kvs, String[] orders);
}
