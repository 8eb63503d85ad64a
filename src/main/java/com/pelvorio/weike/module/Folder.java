package com.pelvorio.weike.module;

import java.util.ArrayList;

/**
 * A named, numbered list of items that may sit inside a parent folder; sub-folders are kept apart
 * from the items.
 */
public class Folder<T extends IFolderItem> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private int fld_id;
	private String fld_name;
	protected ArrayList<Folder<?>> mSubFolders = new ArrayList<Folder<?>>();

	/**
	 * A non-null parent takes this folder as one of its sub-folders.
	 */
	public Folder(Folder<?> parent) {
		super();
		if (parent != null) parent.mSubFolders.add(this);
	}

	public void setFld_id(int fld_id) {
		this.fld_id = fld_id;
	}

	public void setFld_name(String fld_name) {
		this.fld_name = fld_name;
	}

	/**
	 * The first own item with this id, or null; sub-folders are not searched.
	 */
	public T find(int id) {
		for (T item : this) {
			if (item.getID() == id) return item;
		}
		return null;
	}
}
