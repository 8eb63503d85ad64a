package com.pelvorio.weike.module;

/**
 * An item a Folder can hold and find by id.
 */
public interface IFolderItem {
	int getID();
}
