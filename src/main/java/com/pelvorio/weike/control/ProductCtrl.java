/*
 * A product built from a positional server row; getID returns its product id for folder lookups.
 */
package com.pelvorio.weike.control;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.weike.module.IFolderItem;
import com.pelvorio.weike.module.Product;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductCtrl extends Product implements IFolderItem{
	
	public ProductCtrl(JSONArray row){
		super();
		try{
			setPdt_id(row.getInt(0));
			setPdt_name(row.optString(1));
			setPdt_unit(row.optString(2));
			setPdt_price(row.getDouble(3));
			setPdt_status(row.getInt(4));
			Object obj = row.get(5);
			// The image is set only when column 5 is a String, so a JSON null leaves it unset.
			if (obj!=null&&obj.getClass()==String.class) setPdt_img(row.optString(5));
            setPdt_sales_unit(row.optString(6));
            setWek_sales_key(row.getInt(8));
			// Column 9 is passed through Api.ifNull with "" as the fallback; column 7 is not read.
			setPdt_url(Api.ifNull(row.get(9),"").toString());

		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public ProductCtrl(){
		super();
	}

	@Override
	public int getID() {
		return getPdt_id();
	}
}
