/*
 * An order built from server data, from either a positional row or a keyed object, plus predicates
 * that decide which order actions to show. Each show_ method takes isShop to choose between the
 * shop's view and the other side's view. Each one compares only the status code. The shop side and
 * the other side read statuses 60 and 70 in mirror: for accept and reject the shop uses 60 and the
 * other side uses 70, and for give up it is the reverse. So at status 60 the shop sees accept and
 * reject, while the other side sees give up.
 */
package com.pelvorio.weike.control;

import com.pelvorio.comm.app.Adapter;
import com.pelvorio.weike.module.IFolderItem;
import com.pelvorio.weike.module.Order;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCtrl extends Order implements IFolderItem {

    public boolean show_cancel_order(boolean isShop) {
        if (isShop) return getmStatus() == 10;
        else return false;
    }

    public boolean show_request_cancel_order(boolean isShop) {
        // The shop may request cancellation only at status 20; the other side may also request it
        // at status 30.
        if (isShop) return getmStatus() == 20;
        else return (getmStatus() == 20 || getmStatus() == 30);
    }

    public boolean show_accept_cancel_order(boolean isShop) {
        if (isShop) return getmStatus() == 60;
        else return getmStatus() == 70;
    }

    public boolean show_reject_cancel_order(boolean isShop) {
        if (isShop) return getmStatus() == 60;
        else return getmStatus() == 70;
    }

    public boolean show_print_order(boolean isShop) {
        return !isShop;
    }

    public boolean show_complete_order(boolean isShop) {
        if (isShop) return getmStatus() == 30;
        else return false;
    }

    public boolean show_give_up_order(boolean isShop) {
        if (isShop) return getmStatus() == 70;
        else return getmStatus() == 60;
    }

    public boolean show_send_order(boolean isShop) {
        if (isShop) return false;
        else return getmStatus() == 20;
    }

    /**
     * Reads columns 0 to 4 and 7 to 9, skipping 5 and 6. A JSON error is only logged, so the order
     * keeps whatever fields were set before the failing column.
     */
    public OrderCtrl(JSONArray row) {
        super();
        try {
            setOdr_id(row.getInt(0));
            setmBuyerContactor(row.getString(1));
            setmBuyerPhone(row.getString(2));
            setmBuyerAddress(row.getString(3));
            setmOrderDateTime(row.getString(4));
            setmStatus(row.getInt(7));
            setmStatusString(row.getString(8));
            setmShopName(row.getString(9));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OrderCtrl(JSONObject jso) {
        try {
            setOdr_id(jso.getInt("odr_id"));
            setmBuyerAddress(jso.getString("buyer_addr"));
            setmBuyerPhone(jso.getString("buyer_phone"));
            setmBuyerContactor(jso.getString("buyer_name"));
            setmShopName(jso.getString("shop_name"));
            setmShopPhone(jso.getString("shop_phone"));
            setmShopAddr(jso.getString("shop_addr"));
            setmOrderDateTime(jso.getString("odr_dt"));
            setmStatus(jso.getInt("odr_status"));
            setmStatusString(jso.getString("status_string"));
            // Each item row is mapped by position to id, title, unit, price, img and count, then
            // added through OrderItem with its count cast to int.
            JSONArray jsa = jso.getJSONArray("items");
            ArrayList<Map<String, Object>> db_itms
                    = Adapter.rows2Map(jsa, new String[]{"id", "title", "unit", "price", "img", "count"}, null);
            for (int f = 0; f < db_itms.size(); f++) {
                Map<String, Object> pdt = db_itms.get(f);
                OrderItem(pdt, (int) pdt.get("count"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OrderCtrl() {
        super();
    }

    @Override
    public int getID() {
        return getOdr_id();
    }

    /**
     * Statuses 50, 80 and 90 count as complete; any other status does not.
     */
    public boolean isComplete() {
        return (getmStatus() == 90 || getmStatus() == 80 || getmStatus() == 50);
    }
}
