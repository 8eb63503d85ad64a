/*
 * Static helpers that turn org.json rows into maps and bind map values into row views found by id.
 * Text views get plain or colored text, and can also get a link or phone span whose click starts a
 * VIEW or DIAL intent. Image views are filled through Api using the shared imageLoader field.
 * createRow and updateListViewHeightBasedOnChildren reuse row views and size a ListView to fit all
 * its items.
 */
package com.pelvorio.comm.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter {
	
	private static AsyncImageLoader imageLoader = null;

	/**
	 * Appends to the given list, or to a new one when it is null, and returns it. JSONObject
	 * elements become maps of their own keys, and JSONArray elements take keys from names.
	 * Elements of any other type, and rows that throw JSONException, are skipped.
	 */
	public static ArrayList<Map<String, Object>> rows2Map(JSONArray rows, String[] names, ArrayList<Map<String, Object>> array){
		if(array==null)
			array = new ArrayList<Map<String, Object>>();
		for (int row_i = 0; row_i < rows.length(); row_i++) {
			try {
				Object obj = rows.get(row_i);
				
				if(obj instanceof JSONObject)
						array.add(JSONHelper.object(rows.getJSONObject(row_i)).json2map());
				else if(obj instanceof JSONArray)
					array.add(JSONHelper.array(rows.getJSONArray(row_i)).json2map(names));
			} catch (JSONException e) {
				e.printStackTrace();
			}
						
		}
		return array;
	}
	
	public static void fillTextView(View convertView, int id,String content){
		TextView tv = (TextView)convertView.findViewById(
				id);
		if(tv != null)
			tv.setText(content);
	}
	
	/**
	 * The color span covers the whole text, from 0 to its length.
	 */
	public static void fillTextView(View convertView, int id,String content,int clr){
		TextView tv = (TextView)convertView.findViewById(
				id);
		if(tv == null)
			return;
		SpannableString cnt = new SpannableString(content);

		cnt.setSpan(new ForegroundColorSpan(clr), 0, content.length(),
		              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(cnt);
	}
	
	public static boolean fillUrlTextView(final Context ctx, final TextView tv, final String url, int offset, 
			boolean urlEnable) {
		// Only the part from offset to the end is green and underlined, but a click opens the
		// whole url string. Disabling clears the click listener, so a reused view keeps no old
		// handler.
		if (urlEnable) {
			SpannableString cnt = new SpannableString(url);
			UnderlineSpan us = new UnderlineSpan();
			cnt.setSpan(new ForegroundColorSpan (Color.GREEN), offset, url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			cnt.setSpan(us, offset, url.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(cnt);

			tv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Uri weburi = Uri.parse(url); 
					Intent web=new Intent(Intent.ACTION_VIEW, weburi); 
					ctx.startActivity(web);
				}});	
		} else {
			tv.setText(url);
			tv.setOnClickListener(null);
		}
		
		return true;
	}
	
	/**
	 * Returns false only when no TextView has that id. Example: "Tel:123" with offset 4 shows
	 * "123" blue and underlined, and a click dials "tel:123".
	 */
	public static boolean fillPhoneTextView(final Context ctx, View convertView, int id, final String phone, int offset, 
			boolean phoneEnabled) {
		TextView tv = (TextView)convertView.findViewById(id);
		if (tv == null) {
			return false;
		}
		if (phoneEnabled) {
			String tel = phone;
			SpannableString cnt = new SpannableString(tel);
			UnderlineSpan us = new UnderlineSpan();
			cnt.setSpan(new ForegroundColorSpan (Color.BLUE), offset, tel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			cnt.setSpan(us, offset, tel.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(cnt);
			final String phone2 = tel.substring(offset);
			tv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					Uri telUri = Uri.parse(String.format("tel:%s", phone2)); 
					Intent tel=new Intent(Intent.ACTION_DIAL, telUri); 
					ctx.startActivity(tel);
					
				}});
		} else {
			tv.setText(phone);
			tv.setOnClickListener(null);
		}
		
		return true;

	}
	
	public static void fillImageView(View parent, int id, Object url, int default_res_id) {
		ImageView imageView = (ImageView)parent.findViewById(id);
		if (imageView != null) {
			Api.fillImageView(imageView, url, default_res_id, imageLoader);
		}
	}
	
	public static void fillImageView(ImageView imageView, Object url) {
			// Uses the system camera icon as the default image.
			Api.fillImageView(imageView, url, android.R.drawable.ic_menu_camera,imageLoader);
	}
	
	/**
	 * widgetids and cols are parallel arrays, and an id of 0 skips that slot. The exact class name
	 * is compared, so subclasses of TextView or ImageView are left unfilled. A null value clears
	 * the text.
	 */
	public static void fillRow(View convertView, Map<String, Object> map,int []widgetids, String[] cols){
		for(int i=0;i<widgetids.length;i++){
			if(widgetids[i] == 0)
				continue;
			View widget = convertView.findViewById(widgetids[i]);
			if(widget == null)
				continue;
			String classType = widget.getClass().getName();
			if(classType.equals("android.widget.TextView")){
				Object v = map.get(cols[i]);
				if(v==null)
					((TextView)widget).setText("");
				else
					((TextView)widget).setText(v.toString());
			}
			else if(classType.equals("android.widget.ImageView")){
				fillImageView((ImageView)widget, map.get(cols[i]));
			}
		}
	}
	
	/**
	 * Any JSONException makes the whole result null, not a partly filled object.
	 */
	public static JSONObject map2js(Map<String, Object>map){
		JSONObject js=new JSONObject();
		for (String key : map.keySet())
        { 
            try {
				js.put(key, map.get(key));
			} catch (JSONException e) {
				return null;
			}
        }		
		return js;
	}
	
	public static ArrayList<String> SingleJSONArray2Array(JSONArray rows) 
	{
		ArrayList<String> rowArray = new ArrayList<String>();
		// Rows that fail are skipped, so later strings move down one index.
		for (int row_i = 0; row_i < rows.length(); row_i++) {
			try {
				rowArray.add(rows.getString(row_i));
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}
		return rowArray;
	}
	
	public static HashMap<String,Object> SingleJSONArray2Map(JSONArray rows,String[] cols) 
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Array position i is stored under cols[i], and an empty name skips that position.
		// Example: cols {"id","","name"} maps "id" to element 0 and "name" to element 2.
		for(int i=0;i<cols.length;i++){
			if(cols[i].equals(""))
				continue;
			try {
				map.put(cols[i], rows.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return map;
	}
	
	 // To map by Single JSON object
	
	public static HashMap<String,Object> SingleJsonObject2Map(JSONObject obj) 
	{
		// Copies each top-level key with its raw value, so nested objects and arrays stay as JSON
		// types.
		Iterator<String> iter = obj.keys();
		HashMap<String, Object> map = new HashMap<String, Object>();
		while (iter.hasNext()) {
			String key = iter.next();
			try {
				map.put(key,obj.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return map;
	}
	
	public static void showWidget(View convertView, int id, int visible) {
		View v = convertView.findViewById(id); 
		if (v != null) {
			v.setVisibility(visible);
		}
	}
	
	public static View createRow(View v,int resId,ViewGroup vg){
		// The layout resource id is written into the inflated view's id and serves as a marker. A
		// recycled view is reused only if it came from the same layout; otherwise a new one is
		// inflated.
		if(v==null || v.getId() != resId){		
			v = LayoutInflater.from(vg.getContext()).inflate(resId,vg,false);
			v.setId(resId);
		}
		return v;		
	}
	
	public static int dp2px(int dp,Context ctx){
		// Uses density and truncates. Example: 10dp at 2.0 gives 20px, and 10dp at 1.5 gives
		// 15px.
		float density = ctx.getResources().getDisplayMetrics().density;
		return (int)(dp * density);
	}
    /**
     * Measures each item with unspecified size and adds a divider between each pair. Example:
     * three 40px items with 2px dividers give 124px. This needs the ListView to already have
     * layout params.
     */
    public static void updateListViewHeightBasedOnChildren(ListView lv) {
        ListAdapter la = lv.getAdapter();
        if (la == null) return;
        int totalHeight = 0;
        for (int i = 0; i < la.getCount(); i++) {
            View item = la.getView(i, null, lv);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        
        ViewGroup.LayoutParams lp = lv.getLayoutParams();
        lp.height = totalHeight + (lv.getDividerHeight() * Math.max(0, la.getCount() - 1));
        lv.setLayoutParams(lp);
    }
    
 
		
}
