/*
 * Orders maps by a comma-separated list of "key [desc]" entries, comparing each key's values with
 * NodeSorter.CompareObjects; the first non-zero result decides, negated for desc.
 */
package com.pelvorio.comm.nb;

import java.util.Comparator;
import java.util.Map;

public class OrderBySorter implements Comparator<Map<String, Object>>
{

	private String[] orderItems;
	OrderBySorter(String value)
	{
		orderItems = value.split(",");
	}

	public int compare(Map<String, Object> arg0, Map<String, Object> arg1) 
	{
		int val;
		boolean desc;
		for(String field : this.orderItems)
		{
			desc = false;
			field = field.trim();
			String[] item = field.split(" ");
			if(item.length>1)
			{
				desc = item[1].trim().equalsIgnoreCase("desc");
				field = item[0].trim();
			}
			val = NodeSorter.CompareObjects(arg0.get(field), arg1.get(field));
			if(val!=0)
			{
				if(desc)
					val=-val;
				return val;
			}
		}
		return 0;
	}
}
