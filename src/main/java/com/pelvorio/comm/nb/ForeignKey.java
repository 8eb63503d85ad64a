package com.pelvorio.comm.nb;

/**
 * Key that links to a node of objClass in the sender's document, found by this key's value. A
 * parent key marks the node it links to as the parent of the sender.
 */
public class ForeignKey<T extends Node> extends Key {
	private Class<T> objClass;
	private boolean isParent;

	public ForeignKey(Node sender, String field, Class<T> objClass, boolean isParent) {
		super(sender, field);
		this.objClass = objClass;
		this.isParent = isParent;
	}

	public boolean isParentKey() {
		return isParent;
	}

	/**
	 * Looked up on every call, so a changed value links to the new node. Null when there is no
	 * value, no document or no matching node.
	 */
	@SuppressWarnings("unchecked")
	public T getObj() {
		if (getKey() == null || sender.doc == null)
			return null;
		try {
			T probe = objClass.newInstance();
			probe.setValue(getKey(), probe.getKeys()[0]);
			Branch<Node> branch = sender.doc.findBranchOf(probe);
			if (branch == null)
				return null;
			return (T) branch.find(getKey(), false);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
}
