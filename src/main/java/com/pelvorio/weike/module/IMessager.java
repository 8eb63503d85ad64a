package com.pelvorio.weike.module;

import java.util.ArrayList;
import java.util.Map;

/**
 * A chat partner kept in a messager folder: role 1 a shop, role 2 a weike; getID is its id in
 * that role.
 */
public interface IMessager extends IFolderItem {
	int getRole();

	Folder<IMessager> getParentFolder();

	void setParentFolder(Folder<IMessager> folder);

	int getMsger_status();

	int getUnreadCount();

	/**
	 * Appends a summary of the unread messages to messages; returns how many are unread.
	 */
	int getUnreadMsg(ArrayList<Map<String, Object>> messages);
}
