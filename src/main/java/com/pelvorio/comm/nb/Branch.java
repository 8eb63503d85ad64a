package com.pelvorio.comm.nb;

import com.pelvorio.comm.datasource.ISQLServerDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Child collection of a node: the items of one class, told apart by the item class's keys.
 * isProtocol true changes the list itself (committed or server data); false records the change in
 * the document's flashs for the current thread.
 */
public class Branch<T extends Node> extends ArrayList<T> {
	public String name;
	private Node parent;
	private Class<T> itemClass;
	private String[] keys;
	private Map<String, Object> joinedKeys = new HashMap<String, Object>();

	public Branch(Node parent, String name, Class<T> itemClass) {
		this.parent = parent;
		this.name = name;
		this.itemClass = itemClass;
	}

	public Node getParent() {
		return parent;
	}

	public Class<T> getItemClass() {
		return itemClass;
	}

	private T newItem() {
		try {
			T node = itemClass.newInstance();
			node.doc = parent.doc;
			return node;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String[] getKeys() {
		if (keys == null) {
			T node = newItem();
			keys = node == null ? new String[0] : node.getKeys();
		}
		return keys;
	}

	/**
	 * One key gives its value; several give the list of values.
	 */
	public Object getKeyFor(Node node) {
		List<Object> values = node.toArrayByItems(getKeys());
		return values.size() == 1 ? values.get(0) : values;
	}

	/**
	 * withFlash also sees the nodes added or removed by the current thread's pending changes.
	 */
	@SuppressWarnings("unchecked")
	public T find(Object[] keyValues, boolean withFlash) {
		return find(keyValues.length == 1 ? keyValues[0] : Arrays.asList(keyValues), withFlash);
	}

	@SuppressWarnings("unchecked")
	public T find(Object key, boolean withFlash) {
		List<Node> list = (List<Node>) this;
		if (withFlash && parent.doc != null)
			list = parent.doc.flashs.getReadList((Branch<Node>) this, list);
		for (Node node : list) {
			Object k = getKeyFor(node);
			if (k == key || (k != null && k.equals(key)))
				return (T) node;
		}
		return null;
	}

	/**
	 * unique refuses a node whose key another node of the branch already holds.
	 */
	@SuppressWarnings("unchecked")
	public boolean addNode(Node node, boolean isProtocol, boolean unique) {
		if (!isProtocol)
			return parent.doc.flashs.addNodeToBranch((Branch<Node>) this, node);
		if (contains(node))
			return true;
		if (unique && find(getKeyFor(node), false) != null)
			return false;
		return add((T) node);
	}

	@SuppressWarnings("unchecked")
	public boolean removeNode(Node node, boolean isProtocol) {
		if (!isProtocol)
			return parent.doc.flashs.removeNodeFromBranch((Branch<Node>) this, node);
		return super.remove(node);
	}

	/**
	 * Removes every node of the branch, with its children.
	 */
	public void remove(boolean isProtocol) {
		for (T node : new ArrayList<T>(this)) {
			node.remove(isProtocol);
			if (isProtocol)
				super.remove(node);
		}
	}

	public void loadBy(List<?> list, boolean isProtocol) {
		for (Object item : list)
			loadItem(item, isProtocol);
	}

	public void loadBy(JSONArray array, boolean isProtocol) {
		try {
			for (int i = 0; i < array.length(); i++)
				loadItem(array.get(i), isProtocol);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private T loadItem(Object data, boolean isProtocol) {
		T node = newItem();
		if (node == null)
			return null;
		node.loadData(data, isProtocol);
		addNode(node, isProtocol, true);
		return node;
	}

	public List<List<Object>> toArrays() {
		List<List<Object>> list = new ArrayList<List<Object>>();
		for (T node : this)
			list.add(node.toArray());
		return list;
	}

	/**
	 * Loads the rows that match the joined keys, then their own branches. Returns the row count,
	 * or -1 when the data source gives no answer or a child branch fails.
	 */
	public int load(ISQLServerDataSource ds, boolean isProtocol) {
		T sample = newItem();
		if (sample == null)
			return -1;
		List<List<?>> rows = ds.select(sample.getTableName(), Arrays.asList(sample.getCols()), joinedKeys);
		if (rows == null)
			return -1;
		for (List<?> row : rows) {
			T node = loadItem(row, isProtocol);
			if (node != null && node.loadSubBranches(ds, isProtocol) < 0)
				return -1;
		}
		return rows.size();
	}

	/**
	 * Keys of the parent that the rows of this branch carry; replace drops the earlier ones.
	 */
	public void joinKeys(Map<String, ?> keys, boolean replace) {
		if (replace)
			joinedKeys.clear();
		joinedKeys.putAll(keys);
	}

	public void setValueForRows(Object value, String name) {
		for (T node : this)
			node.setValue(value, name);
	}
}
