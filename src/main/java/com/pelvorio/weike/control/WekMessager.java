package com.pelvorio.weike.control;

import com.pelvorio.weike.module.Folder;
import com.pelvorio.weike.module.IMessager;

import java.util.ArrayList;
import java.util.Map;

/**
 * A weike (role 2) as a chat partner, with its messages. The message list is made on first use,
 * so the name set after construction becomes the default sender.
 */
public class WekMessager implements IMessager {
	private int wek_id;
	private String wek_img;
	private String wek_name;
	private String wek_phone;
	private int msger_status;
	private Folder<IMessager> mParentFolder;
	private MessageList mMessages;

	public WekMessager(MessagerFolder folder) {
		mParentFolder = folder;
	}

	private MessageList messages() {
		if (mMessages == null) mMessages = new MessageList(wek_name);
		return mMessages;
	}

	@Override
	public int getRole() {
		return 2;
	}

	@Override
	public int getID() {
		return wek_id;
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
