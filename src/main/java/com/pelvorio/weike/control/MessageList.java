/*
 * Holds one conversation's messages as maps with the keys io, oppt_id, type, status, id, datetime,
 * msg and sender (see rowRow2Map). A message is unread when io is 1 and status is not 4.
 * getUnreadCount, readMsgs and getUnreadMsg all use that one test. The static helpers map a user's
 * role to the receiver and sender roles.
 */
package com.pelvorio.weike.control;

import com.pelvorio.comm.app.Adapter;
import com.pelvorio.comm.utils.Api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MessageList {

    private String mOwner = "";
    /**
     * Returned directly by getMessageList, so a caller's changes affect this list; the last
     * element counts as the latest message.
     */
    private ArrayList<Map<String, Object>> mMessages = new ArrayList<Map<String, Object>>();

    public MessageList(String owner) {
        mOwner = owner;
    }

    public static boolean isReceiver(int my_role, int my_id, int rcv_id, int rcv_role) {
        // Example: my_role 2 gives receiver role 2, so this is true only for rcv_role 2 with a
        // matching id.
        return (getRecverRole(my_role) == rcv_role && my_id == rcv_id);
    }

    public ArrayList<Map<String, Object>> getMessageList() {
        return mMessages;
    }

    public int getUnreadCount() {
        int count = 0;
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Map<String, Object> msg = mMessages.get(i);
            if (!hasMsgRead(msg)) {
                count++;
            }
        }
        return count;
    }

    // a message counts as read unless it is incoming (io 1) and not yet marked read (status 4)
    private boolean hasMsgRead(Map<String, Object> msg) {
        // The casts require io and status to be present as Integer values; otherwise the call
        // throws.
        return ((int) msg.get("io")) != 1 || ((int) msg.get("status")) == 4;
    }

    /**
     * Sets status 4 on every unread message, so getUnreadCount then returns 0.
     */
    public void readMsgs() {
        int min_msgid = 0;
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Map<String, Object> msg = mMessages.get(i);
            if (!hasMsgRead(msg)) {
                int id = (int) msg.get("id");
                if (id > min_msgid) min_msgid = id;
                msg.put("status", 4);
            }
        }
    }

    public void add(Map<String, Object> msg) {
        mMessages.add(msg);
    }

    /**
     * Adds at most one summary entry: its fields come from the first unread message in list order,
     * plus "count" holding the total unread. Example: 3 unread messages give one entry with the
     * first one's text and count 3. Nothing is added when there are none.
     */
    public int getUnreadMsg(ArrayList<Map<String, Object>> messages) {

        Map<String, Object> msg;
        Map<String, Object> entry = new HashMap<String, Object>();
        int count = 0;
        for (int i = 0; i < mMessages.size(); i++) {
            msg = mMessages.get(i);
            if (!hasMsgRead(msg)) { //未读消息
                count++;
                if (count == 1) {
                    entry.put("oppt_id", msg.get("oppt_id"));
                    entry.put("type", msg.get("type"));
                    entry.put("msg", msg.get("msg"));
                    entry.put("img", msg.get("img"));
                    entry.put("datetime", msg.get("datetime"));
                    Object sender = msg.get("sender");
                    // The sender is kept only if it is a non-empty String; otherwise the owner
                    // name given to the constructor is used.
                    if (sender.getClass().getName().equals("java.lang.String") && sender.toString().length() > 0) {
                        entry.put("sender", sender.toString());
                    } else {
                        entry.put("sender", mOwner);
                    }
                }
            }
        }

        if (count > 0) {
            entry.put("count", count);
            messages.add(entry);
        }

        return count;
    }

    public String getLast_msg() {
        if (mMessages.size() == 0) return "";
        else {
            return mMessages.get(mMessages.size() - 1).get("msg").toString();
        }
    }

    public String getLast_msg_dt(String format) {
        if (mMessages.size() == 0) return "";
        else {
            // The stored datetime string is reformatted with the caller's pattern.
            return Api.datetime.formatDatetimeString(mMessages.get(mMessages.size() - 1).get("datetime").toString(),format);
        }
    }

    public static Map<String, Object> rowRow2Map(JSONArray row) {
        String[] keys = new String[]{"io", "oppt_id", "type", "status", "id", "datetime", "msg", "sender"};
        return Adapter.SingleJSONArray2Map(row, keys);
    }

    public static int getRecverRole(int my_role) {
        // Roles 4 and 1 give 1, any other role gives 2. getSenderRole gives 1 for roles 4 and 2.
        // So role 1 receives as 1 and sends as 2, and role 4 gets 1 for both.
        return (my_role == 4 || my_role == 1 ? 1 : 2);
    }

    public static int getSenderRole(int my_role) {
        return (my_role == 4 || my_role == 2 ? 1 : 2);
    }
}
