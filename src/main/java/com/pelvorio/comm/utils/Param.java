/*
 * Mutable holder for one value, usable as an out-parameter.
 */
package com.pelvorio.comm.utils;

public class Param<V>
{
    private V value = null;
    public Param()
    {
        value = null;
    }

    public Param(V obj)
    {
        value = obj;
    }
    public void set(V obj)
    {
        value = obj;
    }
    public  V get()
    {
        return value;
    }
    
    /**
     * Compares the held value with cmpObj directly, so new Param<>(5).equals(5) is true.
     */
    @Override
    public boolean equals(Object cmpObj)
    {
        V v = get();
        if(v==null) return v==cmpObj;
        return v.equals(cmpObj);
    }
    
    @Override
    public String toString()
    {
        V v = get();
        if(v==null) return "null";
        return v.toString();
    }
};
