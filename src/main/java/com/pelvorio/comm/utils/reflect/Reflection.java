/*
 * Small fluent wrappers over Java reflection. obj wraps an instance to read and write its fields
 * and call its methods by name, and cls wraps a class name to resolve enum constants or build
 * instances. Each call looks things up afresh.
 */
package com.pelvorio.comm.utils.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection
{
	public static CLASS cls( String className )
	{
		return new CLASS( className );
	}
	
	public static OBJECT obj ( Object o )
	{
		return new OBJECT (o);
	}
	
	public static class OBJECT
	{
		Object object;
		
		public OBJECT ( Object o )
		{
			object = o;
		}
		
		/**
		 * Returns the first public method, inherited ones included, whose name matches, ignoring
		 * parameters. With overloads, the one picked depends on getMethods order, which is
		 * unspecified. Returns null when none matches.
		 */
		private static Method findMethod( Class cls, String method )
		{
			for ( Method m : cls.getMethods() )
			{
				if ( m.getName() .equals( method ) )
						return m;
			}
			
			return null;
		}
		
		public void setField( String field, Object value ) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException
		{
			// getDeclaredField only sees fields declared by the object's own class, not its
			// superclasses, and accessibility is left unchanged, so a private field throws
			// IllegalAccessException.
			object.getClass().getDeclaredField( field ) .set( object, value );
		}
		
		public <T> T getField( String field, Class<T> valueType ) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException
		{
			// A primitive field comes back boxed, so valueType must be Integer.class rather than
			// int.class, or cast throws ClassCastException.
			return valueType.cast( object.getClass().getDeclaredField( field ) .get( object ) );
		}
		
		public Object getField( String field ) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException
		{
			return object.getClass().getDeclaredField( field ) .get( object ) ;
		}
		
		public boolean hasMethod( String method )
		{
			return findMethod( object.getClass(), method ) != null;
		}
		
		public Object callMethod( String methodName, Object ... args ) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException
		{
			Method m = findMethod( object.getClass(), methodName );
			
			if ( m == null )
				throw new NoSuchMethodException();
	
			// Arguments are passed as given, so if the first method by that name takes other
			// parameters, invoke throws IllegalArgumentException.
			return m.invoke( object, args );
		}
		
		public Object callMethodWithTypes( String methodName, String[] types, Object ... args ) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException
		{
			Class[] classTypes = new Class[types.length];
			Method m;
			
			for ( int i = 0; i < types.length; i ++ )
			{
				// Each entry must be a fully qualified class name; Class.forName does not resolve
				// primitive names such as int.
				classTypes[i] = Class.forName( types[i] );
			}
			
			// getDeclaredMethod sees methods of any visibility declared on this class only. When
			// it fails, the name-only public lookup can pick an overload other than the one types
			// describes.
			try
			{
				m = object.getClass().getDeclaredMethod( methodName, classTypes );
			} catch (NoSuchMethodException e)
			{
				// try find any
				m = findMethod( object.getClass(), methodName );
				
				if ( m == null )
					throw new NoSuchMethodException();
			}
					
			return m.invoke( object, args );
		}
		
		public void callMethodWithTypes( String methodName, Class<?>[] classTypes, Object ... args ) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException
		{
			Method m;
			
			try
			{
				m = object.getClass().getDeclaredMethod( methodName, classTypes );
			} catch (NoSuchMethodException e)
			{
				// try find any
				m = findMethod( object.getClass(), methodName );
				
				if ( m == null )
					throw new NoSuchMethodException();
			}
					
			m.invoke( object, args );
		}
		
		public void setEnumValue( String field, String name ) throws NoSuchFieldException, IllegalAccessException
		{
			Field f = object.getClass().getDeclaredField( field );
			
			// The field's declared type must be an enum, and valueOf throws
			// IllegalArgumentException when name matches no constant.
			Enum e = Enum.valueOf( (Class<Enum>)f.getType(), name );
			
			f.set( object, e );
		}
	}
	
	public static class CLASS
	{
		String className;
		
		public CLASS( String class_name )
		{
			className = class_name;
		}
		
		public Object getEnumValue ( String enumName ) throws ClassNotFoundException
		{
			return Enum.valueOf( (Class<Enum>) Class.forName( className ), enumName );
		}
		
		public Object newInstance() throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException
		{
			return newInstance( new Class []{} );
		}
		
		public Object newInstance( Class<?>[] parameterTypes, Object ... args ) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException
		{
			// Only public constructors are found and parameterTypes must match exactly.
			// newInstance() passes an empty array, so it needs a public no-argument constructor.
			return Class.forName( className ) .getConstructor( parameterTypes ) .newInstance( args );
		}
	}
}
