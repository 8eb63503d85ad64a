package com.pelvorio.comm.nb;

import com.pelvorio.comm.datasource.Flashs;
import com.pelvorio.comm.datasource.Fragment;
import com.pelvorio.comm.datasource.Fragments;
import com.pelvorio.comm.datasource.ISQLServerDataSource;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.utils.JSONHelper;
import com.veltatix.jni.DocumentInfo;
import com.veltatix.jni.ServerProxy;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Root node of a tree: its own doc, holding the pending changes of every thread in flashs and
 * committing them through the data source a subclass supplies.
 */
public abstract class Document extends Node {
	public Flashs flashs = new Flashs(this, false);
	protected int rev_id = 0;
	private Date lastModifyDate = null;

	public Document() {
		this.doc = this;
	}

	protected abstract ISQLServerDataSource getDataSource();

	public void setLastModifyDate(Date date) {
		lastModifyDate = date;
	}

	public int getRev_id() {
		return rev_id;
	}

	@Override
	public void commit(IResponseContext cxt) {
		flashs.commit(getDataSource(), cxt);
	}

	/**
	 * Items come as Fragment.toSyncItem gives them: [sid, table, type, payload, children]. Insert
	 * items get a new node; update and delete items get the node of this document with the given
	 * keys, and are skipped when it is not found.
	 */
	public Fragments array2Fragments(JSONArray array) {
		Fragments fragments = new Fragments();
		if (array == null)
			return fragments;
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONArray item = array.getJSONArray(i);
				Node node = newNode(this, item.getString(1), new HashSet<Class<?>>());
				if (node == null)
					continue;
				Fragment f = new Fragment(node, item.getInt(2));
				f.name = item.getString(1);
				if (f.type == Fragment.DCT_UPDATE) {
					JSONArray pair = item.getJSONArray(3);
					node.loadData(pair.getJSONObject(0), true);
					f.contents = JSONHelper.object(pair.getJSONObject(1)).json2map();
				} else
					node.loadData(item.get(3), true);
				if (f.type != Fragment.DCT_INSERT) {
					Branch<Node> branch = findBranchOf(node);
					if (branch == null)
						continue;
					f.node = branch.find(node.toArrayByItems(branch.getKeys()).toArray(), false);
					if (f.node == null)
						continue;
				}
				f.keys = f.node.getWhereKeys();
				if (!item.isNull(4))
					f.childs = array2Fragments(item.getJSONArray(4));
				fragments.add(f);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fragments;
	}

	/**
	 * A fresh node of the class stored under that table name anywhere below owner.
	 */
	private Node newNode(Node owner, String table, Set<Class<?>> visited) {
		for (Branch<Node> branch : owner._branches) {
			if (!visited.add(branch.getItemClass()))
				continue;
			try {
				Node node = branch.getItemClass().newInstance();
				node.doc = this;
				if (table.equals(node.getTableName()))
					return node;
				node = newNode(node, table, visited);
				if (node != null)
					return node;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static boolean clearCachedDocument(String dir) {
		return ServerProxy.clearDocument(dir);
	}

	public static DocumentInfo getCachedDocumentInfo(String dir) {
		return ServerProxy.getDocumentInfo2(dir);
	}
}
