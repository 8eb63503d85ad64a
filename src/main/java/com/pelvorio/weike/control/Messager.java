package com.pelvorio.weike.control;

import com.pelvorio.weike.module.Folder;
import com.pelvorio.weike.module.IMessager;

import java.util.ArrayList;
import java.util.Map;

/**
 * A chat partner with its messages: what shops and weikes keep alike. The message list is made on
 * first use, so the name set after construction becomes the default sender.
 */
public abstract class Messager implements IMessager {
	private int msger_status;
	private Folder<IMessager> mParentFolder;
	private MessageList mMessages;

	public Messager(MessagerFolder folder) {
		mParentFolder = folder;
	}

	/** the name that stands in for a missing sender */
	protected abstract String getName();

	private MessageList messages() {
		if (mMessages == null) mMessages = new MessageList(getName());
		return mMessages;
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
}
