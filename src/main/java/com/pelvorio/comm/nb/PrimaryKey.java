/*
 * Key marking a primary-key value; Node.onInsert fills it when empty.
 */
package com.pelvorio.comm.nb;

public class PrimaryKey extends Key{

	public PrimaryKey(Node sender, String field) {
		super(sender, field); 
	}
 
}
