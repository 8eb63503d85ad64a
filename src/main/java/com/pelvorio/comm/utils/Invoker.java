/*
 * Calls methods by name through reflection, either static methods of a given class or instance
 * methods on the object passed to the constructor. Only the public methods that getMethods returns
 * are searched, and the first one with a matching name is used whatever its parameters are.
 */
package com.pelvorio.comm.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Invoker {
    Object thiz ;
    public Invoker(){};
    public Invoker(Object thiz){
        this.thiz = thiz;
        // Fails at once with NullPointerException when thiz is null.
        thiz.getClass();
    }

    protected static String getExecutingMethodName() {

        return Thread.currentThread().getStackTrace()[3].getMethodName();

    }
    static Method findMethod(Class c, String func){
        for(Method m:c.getMethods()){
            if(m.getName().equals(func))
                return m;
        }
        return null;
    }
    protected static Object invoke(Class c, String func, Object ... args)
            throws MethodNotFoundException, InvocationTargetException, IllegalAccessException {
        Method m = findMethod(c, func);
        // A missing name raises MethodNotFoundException; wrong arguments surface from
        // Method.invoke instead.
        if(m==null) throw new MethodNotFoundException();
        return m.invoke(null, args);
    }
    Object invoke(String func, Object ... args)
            throws MethodNotFoundException, InvocationTargetException, IllegalAccessException {
        Method m = findMethod(thiz.getClass(), func);
        if(m==null) throw new MethodNotFoundException();
        return m.invoke(thiz, args);
    }
    public static class MethodNotFoundException extends Exception {
    }
}
