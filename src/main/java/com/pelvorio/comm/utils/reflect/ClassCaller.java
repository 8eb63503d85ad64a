/*
 * Calls public static methods of a class looked up by name. The constructor resolves the class
 * once into cls, and each invoke picks the method by its name and the runtime classes of the
 * arguments, then calls it with no target object.
 */
package com.pelvorio.comm.utils.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 类调用器，只支持静态方法。
 *
 */

public class ClassCaller
{
	protected Class cls;
	
	public ClassCaller( String className )
	{
		try
		{
			cls = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	public static Object invoke( String className, String method, Object... args ) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return new ClassCaller( className ).invoke( method, args ); 
	}
	
	public Object invoke( String method, Object... args ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
	{
		// Types come from each argument's runtime class and getMethod matches them exactly, so an
		// Integer argument finds f(Integer) but not f(int). A null argument throws here.
		Class[] types = new Class[args.length];
		
		for ( int i = 0; i < args.length; i ++ )
		{
			types[i] = args[i].getClass();
		}
		
		Method mtd = cls.getMethod( method, types );
		
		return mtd.invoke((Object)null, args);
	}
	
	protected Object invoke( Object[] args ) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
	{
		// Uses the name of the method that called this one, so a subclass method can forward its
		// own arguments to the static method with the same name.
		return invoke( getExecutingMethodName( 1 ), args);
	}
	
	
	
	/**
	 * Frame 0 is getStackTrace and frame 1 is this method, so a method_diff of 1 selects frame 3,
	 * the method that called invoke.
	 */
	private static String getExecutingMethodName( int method_diff )
	{
		// 1 method <-- method_diff
		// 2 getExecutingMethod <-- 
		return Thread.currentThread().getStackTrace()[method_diff + 2] .getMethodName();
	}

}
