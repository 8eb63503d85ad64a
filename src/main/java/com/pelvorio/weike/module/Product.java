package com.pelvorio.weike.module;

/**
 * A product offered through a weike.
 */
public class Product {
	private int pdt_id;
	private String pdt_name;
	private String pdt_unit;
	private double pdt_price;
	private int pdt_status;
	private String pdt_img;
	private String pdt_sales_unit;
	private int wek_sales_key;
	private String pdt_url;

	public int getPdt_id() {
		return pdt_id;
	}

	public void setPdt_id(int pdt_id) {
		this.pdt_id = pdt_id;
	}

	public void setPdt_name(String pdt_name) {
		this.pdt_name = pdt_name;
	}

	public void setPdt_unit(String pdt_unit) {
		this.pdt_unit = pdt_unit;
	}

	public void setPdt_price(double pdt_price) {
		this.pdt_price = pdt_price;
	}

	public void setPdt_status(int pdt_status) {
		this.pdt_status = pdt_status;
	}

	public void setPdt_img(String pdt_img) {
		this.pdt_img = pdt_img;
	}

	public void setPdt_sales_unit(String pdt_sales_unit) {
		this.pdt_sales_unit = pdt_sales_unit;
	}

	public void setWek_sales_key(int wek_sales_key) {
		this.wek_sales_key = wek_sales_key;
	}

	public void setPdt_url(String pdt_url) {
		this.pdt_url = pdt_url;
	}
}
