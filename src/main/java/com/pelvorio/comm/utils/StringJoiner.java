/*
 * Joins strings with the separator only between elements, e.g. "," over [a,b,c] gives "a,b,c"; an
 * empty input gives "".
 */
package com.pelvorio.comm.utils;

import java.util.List;

public class StringJoiner
{
    public static String join(String separator,String[] a)
    {
        StringBuffer buf = new StringBuffer();
        for(int i=0;i<a.length;i++)
        {
            if(i==a.length-1)
            {
                buf.append(a[i]);
            }
            else
            {
                buf.append(a[i]).append(separator);
            }
        }
        return new String(buf);
    }

    public static String join(String separator,List<String> l)
    {
        // Copies the list into an array and reuses the array version.
        return join(separator, l.toArray(new String[l.size()]));
    }
}
