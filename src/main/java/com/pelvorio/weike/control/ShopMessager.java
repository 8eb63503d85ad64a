package com.pelvorio.weike.control;

/**
 * A shop (role 1) as a chat partner.
 */
public class ShopMessager extends Messager {
	private int shop_id;
	private String shop_img;
	private String shop_name;
	private String shop_phone;
	private String shop_addr;
	private String shop_tag;

	public ShopMessager(MessagerFolder folder) {
		super(folder);
	}

	@Override
	protected String getName() {
		return shop_name;
	}

	@Override
	public int getRole() {
		return 1;
	}

	@Override
	public int getID() {
		return shop_id;
	}

	public int getShop_id() {
		return shop_id;
	}

	public void setShop_id(int shop_id) {
		this.shop_id = shop_id;
	}

	public String getShop_img() {
		return shop_img;
	}

	public void setShop_img(String shop_img) {
		this.shop_img = shop_img;
	}

	public String getShop_name() {
		return shop_name;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

	public String getShop_phone() {
		return shop_phone;
	}

	public void setShop_phone(String shop_phone) {
		this.shop_phone = shop_phone;
	}

	public void setShop_addr(String shop_addr) {
		this.shop_addr = shop_addr;
	}

	public void setShop_tag(String shop_tag) {
		this.shop_tag = shop_tag;
	}
}
