/*
 * Calls the same-named public method on a wrapped object. A subclass method passes its arguments
 * to invoke, which reads the caller's name from the stack trace and looks the method up by the
 * arguments' runtime classes.
 */
package com.pelvorio.comm.utils.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射方法调用器，按当前执行的方法名调用对象的同名方法
 
 */

public class ObjectCaller
{
	protected Object obj;
	
	public ObjectCaller( Object instance )
	{
		obj = instance;
	}
	
	protected Object invoke( Object[] args ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
	{
		Class c = obj.getClass();
		
		// 获得参数类信息
		String method = getExecutingMethodName( 1 );
		Class[] types = new Class[args.length];
		
		for ( int i = 0; i < args.length; i ++ )
		{
			types[i] = args[i].getClass();
		}
		
		Method mtd = c.getMethod(method, types);
		
		return mtd.invoke(obj, args);
	}
	
	/**
	 * With method_diff 1, frame 3 is read, past getStackTrace, this method and invoke, which is
	 * the method that called invoke.
	 */
	private static String getExecutingMethodName( int method_diff )
	{
		// 1 method <-- method_diff
		// 2 getExecutingMethod <-- 
		return Thread.currentThread().getStackTrace()[method_diff + 2] .getMethodName();
	}
	
}
