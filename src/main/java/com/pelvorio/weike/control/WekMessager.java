package com.pelvorio.weike.control;

/**
 * A weike (role 2) as a chat partner.
 */
public class WekMessager extends Messager {
	private int wek_id;
	private String wek_img;
	private String wek_name;
	private String wek_phone;

	public WekMessager(MessagerFolder folder) {
		super(folder);
	}

	@Override
	protected String getName() {
		return wek_name;
	}

	@Override
	public int getRole() {
		return 2;
	}

	@Override
	public int getID() {
		return wek_id;
	}

	public int getWek_id() {
		return wek_id;
	}

	public void setWek_id(int wek_id) {
		this.wek_id = wek_id;
	}

	public String getWek_img() {
		return wek_img;
	}

	public void setWek_img(String wek_img) {
		this.wek_img = wek_img;
	}

	public String getWek_name() {
		return wek_name;
	}

	public void setWek_name(String wek_name) {
		this.wek_name = wek_name;
	}

	public String getWek_phone() {
		return wek_phone;
	}

	public void setWek_phone(String wek_phone) {
		this.wek_phone = wek_phone;
	}
}
