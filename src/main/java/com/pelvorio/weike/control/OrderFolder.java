/*
 * A Folder of OrderCtrl loaded from JSON arrays of order objects. fillOrders replaces the
 * contents, appendOrders adds to the end and addOrder inserts at the front. setOrderStatus updates
 * the status of the order found by id, returning false if none matches. Elements that are not
 * objects are logged and skipped.
 */
package com.pelvorio.weike.control;

import com.pelvorio.weike.module.Folder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFolder extends Folder<OrderCtrl> {

	private static final long serialVersionUID = 1L;
	
	public OrderFolder(){
		super(null);
	}

	public void fillOrders(JSONArray jsa){
		this.clear();
		appendOrders(jsa);
	}
	
	public void appendOrders(JSONArray jsa){
		
		for(int i=0;i<jsa.length();i++){
			try {
				JSONObject jso = jsa.getJSONObject(i);
				add(new OrderCtrl(jso));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean setOrderStatus(int order_id,int status,String status_string){
		OrderCtrl dbodr = find(order_id);
		if (dbodr==null) return false;
			
		dbodr.setmStatus(status);
		dbodr.setmStatusString(status_string);

		return true;
	}
	
	public OrderCtrl addOrder(JSONObject jso) {
		OrderCtrl db_order = new OrderCtrl(jso);
		add(0,db_order);
		return db_order;
	}
}
