package com.pelvorio.comm.nb;

/**
 * A column value that stays the same object while its value changes; toString gives "null" for
 * no value.
 */
public class Key {
	protected Node sender;
	protected String field;
	private Object key = null;

	public Key(Node sender, String field) {
		this.sender = sender;
		this.field = field;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return String.valueOf(key);
	}
}
