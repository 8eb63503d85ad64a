/*
 * Base controller bound to one Node; Node.remove calls nodeWillDelete.
 */
package com.pelvorio.comm.nb;

public class NodeController<T extends Node>
{
	public T node;

	public void setNode(Node node) {
		this.node = (T)node;
	}
	
	protected void nodeWillDelete()
	{
		//Do something before delete
	}
}
