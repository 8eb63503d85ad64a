/*
 * Wraps a JSON table made of a "_columns" name array and a "_rows" array of row arrays, and reads
 * cells by column name: getRows wraps each row in a Datarow, and Datarow.opt looks up the column's
 * index in the table's shared column list, then returns the value at that position in the row.
 */
package com.pelvorio.comm.datasource;

import com.pelvorio.comm.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Datatable {

    List<String> _columns;
    JSONArray _rows;

    public Datatable(JSONObject data){
        try {
            _columns = JSONHelper.array(data.getJSONArray("_columns")).toList();
            _rows = data.getJSONArray("_rows");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Datarow> getRows(){
        List<Datarow> rows = new ArrayList<Datarow>();
        // If the constructor hit a JSONException, _rows may be null, and an empty list is
        // returned.
        if(_rows == null)
            return rows;
        for(int i = 0; i < _rows.length(); i++){
            try {
                rows.add(new Datarow(this, _rows.getJSONArray(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rows;
    }

    public class Datarow {
        Datatable table;
        JSONArray data;
        public Datarow(Datatable table, JSONArray row) {
            this.table = table;
            this.data = row;
        }
        /**
         * Returns null for an unknown column name.
         */
        public Object opt(String column) {
            int n = table._columns.indexOf(column);
            if(n < 0)
                return null;
            return data.opt(n);
        }
    }

}
