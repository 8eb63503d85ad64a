/*
 * Empty abstract subclass that adds nothing to Node.
 */
package com.pelvorio.comm.nb;

public abstract class Node2 extends Node{

}
