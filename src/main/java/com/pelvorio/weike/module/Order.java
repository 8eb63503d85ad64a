package com.pelvorio.weike.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An order between a buyer and a shop, with its ordered items. Status codes run from 10 to 90.
 */
public class Order {
	private int odr_id;
	private int mStatus;
	private String mStatusString;
	private String mBuyerContactor;
	private String mBuyerPhone;
	private String mBuyerAddress;
	private String mOrderDateTime;
	private String mShopName;
	private String mShopPhone;
	private String mShopAddr;
	private ArrayList<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();

	/**
	 * Adds one ordered product (a row map: id, title, unit, price, img) with its count.
	 */
	public void OrderItem(Map<String, Object> pdt, int count) {
		Map<String, Object> item = new HashMap<String, Object>(pdt);
		item.put("count", count);
		mItems.add(item);
	}

	public int getOdr_id() {
		return odr_id;
	}

	public void setOdr_id(int odr_id) {
		this.odr_id = odr_id;
	}

	public int getmStatus() {
		return mStatus;
	}

	public void setmStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public void setmStatusString(String mStatusString) {
		this.mStatusString = mStatusString;
	}

	public void setmBuyerContactor(String mBuyerContactor) {
		this.mBuyerContactor = mBuyerContactor;
	}

	public void setmBuyerPhone(String mBuyerPhone) {
		this.mBuyerPhone = mBuyerPhone;
	}

	public void setmBuyerAddress(String mBuyerAddress) {
		this.mBuyerAddress = mBuyerAddress;
	}

	public void setmOrderDateTime(String mOrderDateTime) {
		this.mOrderDateTime = mOrderDateTime;
	}

	public void setmShopName(String mShopName) {
		this.mShopName = mShopName;
	}

	public void setmShopPhone(String mShopPhone) {
		this.mShopPhone = mShopPhone;
	}

	public void setmShopAddr(String mShopAddr) {
		this.mShopAddr = mShopAddr;
	}
}
