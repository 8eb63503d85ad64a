/*
 * A Folder of IMessager contacts, which can nest further folders in mSubFolders. fill builds weike
 * or shop messagers from server rows, choosing the type by column 0. The aggregate queries (unread
 * count, unread summaries, lookup and online count) recurse into subfolders before checking this
 * folder's own items. getMessagerList flattens only the direct items into display maps.
 */
package com.pelvorio.weike.control;

import com.pelvorio.weike.module.Folder;
import com.pelvorio.weike.module.IMessager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagerFolder extends Folder<IMessager> {

	private static final long serialVersionUID = 1L;

	public MessagerFolder(int id,String name) {
		super(null);
		setFld_id(id);
		setFld_name(name);
	}
	
	/**
	 * Takes the messager out of its current folder, if it has one, and inserts it at to_index in
	 * the target; its parent is then updated. The cast requires the current parent to be a
	 * MessagerFolder.
	 */
	public static void moveMessagerInto(IMessager messager,MessagerFolder folder, int to_index) {

		MessagerFolder current_folder =(MessagerFolder)messager.getParentFolder();
		if (current_folder!=null) current_folder.remove(messager);
		folder.add(to_index, messager);
		messager.setParentFolder(folder);
	}
	
	public void fill(JSONArray jsa){
		// A row that is not an array is logged and skipped; the remaining rows are still
		// processed.
		for (int i=0;i<jsa.length();i++){
			try {
				JSONArray jsr = jsa.getJSONArray(i);
				appendMessager(jsr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void appendMessager(JSONArray jsr){
		try {
			int role = jsr.getInt(0);
			// Column 0 selects the type: 2 builds a weike, 1 builds a shop, and any other value is
			// ignored.
			if (role==2) fillWeike(null,jsr);
			else if (role==1) fillShop(null,jsr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With null, a new messager is created with its id from column 1 and added before columns 2 to
	 * 5 are read, so a later JSON error leaves a partly filled messager in the folder and returns
	 * false.
	 */
	private boolean fillWeike(WekMessager weike,JSONArray jsa){
		try {
            int id;
            if (weike==null) {
                id = jsa.getInt(1);
                weike = new WekMessager(this);
                weike.setWek_id(id);
                add(weike);
            }
			weike.setMsger_status(jsa.getInt(2));
			weike.setWek_img(jsa.getString(3).toString());
			weike.setWek_name(jsa.getString(4).toString());
			weike.setWek_phone(jsa.getString(5).toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Same steps as fillWeike, with the shop address in column 6 and the tag in column 7.
	 */
	private boolean fillShop(ShopMessager shop,JSONArray jsa){
		try {

            if (shop==null) {
                shop = new ShopMessager(this);
                shop.setShop_id(jsa.getInt(1));
                add(shop);
            }

			shop.setMsger_status(jsa.getInt(2));
			shop.setShop_img(jsa.getString(3).toString());
			shop.setShop_name(jsa.getString(4).toString());
			shop.setShop_phone(jsa.getString(5).toString());
			shop.setShop_addr(jsa.getString(6).toString());
			shop.setShop_tag(jsa.getString(7).toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public int getUnreadMsgCount(){
		int count=0;
		
		for (int i=0;i<mSubFolders.size();i++) count+=((MessagerFolder)mSubFolders.get(i)).getUnreadMsgCount();
		for (int i=0;i<this.size();i++) count += get(i).getUnreadCount();
		return count;
	}
	
	public void getUnreadMsgs(ArrayList<Map<String,Object>> messages){
		for (int i=0;i<mSubFolders.size();i++) ((MessagerFolder)mSubFolders.get(i)).getUnreadMsgs(messages);
		for (int i=0;i<this.size();i++) get(i).getUnreadMsg(messages);
	}
	
	/**
	 * Depth-first search: subfolders are searched before own items, and the first match on both
	 * role and id wins; null if none matches.
	 */
	public IMessager findMessager(int role,int id){
		
		IMessager tmp;
		for (int i=0;i<mSubFolders.size();i++) {
			tmp = ((MessagerFolder)mSubFolders.get(i)).findMessager(role,id);
			if (tmp!=null) return tmp;
		}
		for (int i=0;i<this.size();i++) {
			tmp=get(i);
			if (tmp.getRole()==role&&tmp.getID()==id) return tmp;
		}
		return null;
	}
	
	public int getOnlineCount(){
		int count=0;
		
		for (int i=0;i<mSubFolders.size();i++) count+=((MessagerFolder)mSubFolders.get(i)).getOnlineCount();
		int status;
		for (int i=0;i<size();i++){
			status=get(i).getMsger_status();
			if (status==1||status==2) count+=1;//在线和忙碌都计入
		}
		return count;
	}
	
	public ArrayList<Map<String,Object>> getMessagerList(){
		ArrayList<Map<String,Object>> messagers = new ArrayList<Map<String,Object>> ();
		Map<String,Object> msgr;
		IMessager tmp;
		for (int i=0;i<size();i++){
			msgr = new HashMap <String,Object>();
			tmp = get(i);
			// Role 2 is read as a weike, and any other role is cast to ShopMessager; "type"
			// mirrors the role, "obj" keeps the messager itself, and msg_dt uses the pattern
			// "MM-dd HH:mm".
			if (tmp.getRole() == 2){
				WekMessager weike = (WekMessager)tmp;
				msgr.put("type", 2);
				msgr.put("id", weike.getWek_id());
				msgr.put("status", weike.getMsger_status());
				msgr.put("img", weike.getWek_img());
				msgr.put("name", weike.getWek_name());
				msgr.put("phone", weike.getWek_phone());
				msgr.put("msg", weike.getLastMsg());
				msgr.put("msg_dt", weike.getLastMsgDateTime("MM-dd HH:mm"));
				msgr.put("obj", weike);
			}else{
				ShopMessager shop = (ShopMessager)tmp;
				msgr.put("type", 1);
				msgr.put("id", shop.getShop_id());
				msgr.put("status", shop.getMsger_status());
				msgr.put("img", shop.getShop_img());
				msgr.put("name", shop.getShop_name());
				msgr.put("phone", shop.getShop_phone());
				msgr.put("msg", shop.getLastMsg());
				msgr.put("msg_dt", shop.getLastMsgDateTime("MM-dd HH:mm"));
				msgr.put("obj", shop);
			}
			messagers.add(msgr);
		}
		return messagers;
	}
}
