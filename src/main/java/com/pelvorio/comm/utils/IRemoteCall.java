/*
 * Callback receiving a success flag and an org.json JSONArray result.
 */
package com.pelvorio.comm.utils;

import org.json.JSONArray;

public interface IRemoteCall {
    void onResponse(boolean bSuccess, JSONArray ret);
}
