package com.pelvorio.weike.control;

import com.pelvorio.weike.module.Folder;
import com.pelvorio.weike.module.IMessager;

import java.util.ArrayList;
import java.util.Map;

/**
 * A shop (role 1) as a chat partner, with its messages. The message list is made on first use,
 * so the name set after construction becomes the default sender.
 */
public class ShopMessager implements IMessager {
	private int shop_id;
	private String shop_img;
	private String shop_name;
	private String shop_phone;
	private String shop_addr;
	private String shop_tag;
	private int msger_status;
	private Folder<IMessager> mParentFolder;
	private MessageList mMessages;

	public ShopMessager(MessagerFolder folder) {
		mParentFolder = folder;
	}

	private MessageList messages() {
		if (mMessages == null) mMessages = new MessageList(shop_name);
		return mMessages;
	}

	@Override
	public int getRole() {
		return 1;
	}

	@Override
	public int getID() {
		return shop_id;
	}

	@Override
	public Folder<IMessager> getParentFolder() {
		return mParentFolder;
	}

	@Override
	public void setParentFolder(Folder<IMessager> folder) {
		mParentFolder = folder;
	}

	@Override
	public int getMsger_status() {
		return msger_status;
	}

	public void setMsger_status(int msger_status) {
		this.msger_status = msger_status;
	}

	@Override
	public int getUnreadCount() {
		return messages().getUnreadCount();
	}

	@Override
	public int getUnreadMsg(ArrayList<Map<String, Object>> messages) {
		return messages().getUnreadMsg(messages);
	}

	public String getLastMsg() {
		return messages().getLast_msg();
	}

	public String getLastMsgDateTime(String format) {
		return messages().getLast_msg_dt(format);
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
