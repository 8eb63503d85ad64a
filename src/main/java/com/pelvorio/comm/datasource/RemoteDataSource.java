/*
 * Implements the table operations and flash sending as numbered commands passed to two abstract
 * rpc methods, one blocking and one callback-based, which subclasses provide. Arguments go as
 * name/value pairs. The first response element is a status code, and any data sits in the second
 * element as JSON, which JSONHelper converts to lists or maps. write sends a flash as a batch,
 * applies each per-fragment result by sid and merges any extra server data into the Document
 * before notifying the caller.
 */
package com.pelvorio.comm.datasource;

import android.content.Context;

import com.pelvorio.comm.nb.Document;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Param;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteDataSource implements ISQLServerDataSource {

    /**
     * Command codes passed as the first rpc argument; the receiving side must use the same
     * numbers.
     */
    private final int CMD_BATCH = 0;
    private final int CMD_TRANSATION_BEGIN = 1;
    private final int CMD_TRANSATION_COMMIT = 2;
    private final int CMD_TRANSATION_ROLLBACK = 3;
    private final int CMD_EXISTS = 4;
    private final int CMD_SELECT_ARRAYS = 5;
    private final int CMD_SELECT_DICTS = 6;
    private final int CMD_REMOVE = 7;
    private final int CMD_UPDATE = 8;
    private final int CMD_INSERT = 9;
    private final int CMD_CHECK_IN = 10;

    Document doc;

    public RemoteDataSource(Document doc) {
        this.doc = doc;
    }

    public int begin() {
        Object[] response = rpc(CMD_TRANSATION_BEGIN, null);

        // No response is reported as -1; otherwise the server's code is returned as is.
        if(response == null)
            return -1;
        return (Integer)response[0];
    }

    public int commit() {
        Object[] response = rpc(CMD_TRANSATION_COMMIT, null);
        if(response == null)
            return -1;
        return (Integer)response[0];
    }

    public int rollback() {
        Object[] response = rpc(CMD_TRANSATION_ROLLBACK, null);
        if(response == null)
            return -1;
        return (Integer)response[0];
    }

    @Override
    public int exists(String table, Map<String, ?> where) {
        Object[] response = rpc(CMD_EXISTS, new Object[][]{
                {"table", table}, {"keys", where}
        });
        if(response == null)
            return -1;
        return (Integer)response[0];
    }

    @Override
    public List<List<?>> select(String table, List<String> items, Map<String, ?> where) {
        Object[] response = rpc(CMD_SELECT_ARRAYS, new Object[][]{
                {"table", table}, {"items", items}, {"keys", where}
        });
        // Rows are returned only for a status of exactly 0; any other status, or no response,
        // gives null.
        if(response == null || ((Integer)response[0]) != 0)
            return null;
        return (List<List<?>>)JSONHelper.array((JSONArray) response[1]).json2list();
    }

    @Override
    public List<Map<String, Object>> selectAsDict(String table, Map<String, ?> where) {
        Object[] response = rpc(CMD_SELECT_DICTS, new Object[][]{
                {"table", table}, {"keys", where}
        });
        if(response == null || ((Integer)response[0]) != 0)
            return null;
        return (List<Map<String, Object>>)JSONHelper.array((JSONArray) response[1]).json2list();
    }

    @Override
    public int remove(String table, Map<String, ?> where) {
        Object[] response = rpc(CMD_REMOVE, new Object[][]{
                {"table", table}, {"keys", where}
        });
        if(response == null)
            return -1;
        return  (Integer) response[0];
    }

    @Override
    public int update(String table, Map<String, ?> kvs, Map<String, ?> where) {
        Object[] response = rpc(CMD_UPDATE, new Object[][]{
                {"table", table}, {"kvs", kvs}, {"keys", where}
        });
        if(response == null)
            return -1;
        return  (Integer) response[0];
    }

    @Override
    public Map<String, ?> insert(String table, Map<String, ?> kvs, String[] primaryKeys) {
        Object[] response = rpc(CMD_INSERT, new Object[][]{
                {"table", table}, {"kvs", kvs}, {"keys", primaryKeys}
        });
        // On status 0, the returned JSON object is converted to a map; otherwise the result is
        // null.
        if(response == null || ((Integer)response[0]) != 0)
            return null;
        return JSONHelper.object((JSONObject) response[1]).json2map();
    }

    public boolean post(final Flash flash, final IPostWaitor waitor) {
        // Param starts at 0, so the flash's fragments are numbered from sid 1; they are sent
        // together with the document's current revision.
        return rpc(CMD_CHECK_IN, new Object[][]{
                {"nodes", flash.toSyncQueue(new Param(0))},
                {"rev_id", flash.doc.getRev_id()}
        }, new IResponseContext() {
            public void onResponse(boolean successed, Object[] responses) {
                if (successed) {
                    int result = (Integer) responses[0];
                    // A non-negative code carries a message, a new revision id and a JSON array
                    // that the document turns into Fragments. A negative code passes only the
                    // message, and a transport failure reports -1 with an empty message.
                    if (result >= 0) {
                        waitor.onResponse(successed, result,
                                responses[1].toString(),
                                (Integer) responses[2],
                                flash.doc.array2Fragments((JSONArray) responses[3]));
                    } else
                        waitor.onResponse(successed, result,
                                responses[1].toString(),
                                0, null);
                } else
                    waitor.onResponse(false, -1, "", 0, null);
            }

            public Context getContext() {
                if (waitor == null)
                    return null;
                return waitor.getContext();
            }
        });
    }

    public boolean write(final Flash flash, final IResponseContext waitor){
        // Each write starts a fresh counter, so sids begin at 1 and match the lookups
        // setSyncResult makes on the same flash.
        return rpc(CMD_BATCH, new Object[][]{{"nodes", flash.toSyncQueue(new Param(0))}}, new IResponseContext() {
            public void onResponse(boolean successed, Object[] responses) {
                try {
                    if(successed && ((Integer)responses[0]) >= 0) {
                        // Each entry is [sid, resno, contents]. Example: [2, 0, {...}] sets result
                        // 0 on the fragment with sid 2 and hands the contents map to
                        // Fragment.setSyncResult, which passes it to the node's onInsert.
                        JSONArray jaResults = (JSONArray)responses[1];
                        for(int i = 0; i < jaResults.length(); i++){
                            JSONArray jResult = jaResults.getJSONArray(i);
                            int sid = jResult.getInt(0);
                            int resno = jResult.getInt(1);
                            JSONObject jresult = jResult.getJSONObject(2);
                            flash.setSyncResult(sid, resno, JSONHelper.object(jresult).json2map());
                        }

                        // A third element, when present, is a pair [objects to merge, nodes to
                        // remove], and the merge runs before the removals.
                        if(responses.length >= 3){
                            //merge latest data from server
                            JSONArray latests = (JSONArray)responses[2];
                            JSONObject jObjects = latests.getJSONObject(0);
                            JSONArray jRemoves = latests.getJSONArray(1);
                            doc.merge(jObjects);
                            doc.removeNodes(jRemoves, true);
                        }

                    }
                } catch (JSONException e) {
                    // A JSON error stops applying the remaining results, and waitor is told the
                    // write failed.
                    e.printStackTrace();
                    successed = false;
                }
                // waitor is used here without a null check, so callers of write must supply one.
                waitor.onResponse(successed, responses);
            }

            public Context getContext() {
                if(waitor == null)
                    return null;
                return waitor.getContext();
            }
        });
    }

    /**
     * Blocking form: the callers here treat a null result as failure.
     */
    public abstract Object[] rpc(int cmd, Object[][] args);
    /**
     * Callback form: its boolean result is what post and write return.
     */
    public abstract boolean rpc(int cmd, Object[][] args, IResponseContext listener);

}
