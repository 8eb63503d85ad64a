/*
 * Orders Node rows by a comma-separated list of "field [desc]" entries read through getValue.
 * CompareObjects is shared with OrderBySorter: it unwraps Key values, compares dates, digit
 * strings and boxed numbers by value, and other strings by pinyin.getFirstSpell.
 */
package com.pelvorio.comm.nb;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.pinyin;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Date;

class NodeSorter<T> implements Comparator<T> 
{

	private String[] orderItems;
	
	NodeSorter(String value)
	{
		orderItems = value.split(",");
	}

	/**
	 * True only for a non-empty string of ASCII digits; a sign or decimal point fails.
	 */
	private static boolean isNumeric0(String arg)
	{
		if(arg.length()==0)
			return false;
		for(int i=arg.length();--i>=0;)
		{
			char chr=arg.charAt(i);
			if(chr<48 || chr>57)
				return false;
		}
		return true;
	}
	
	/**
	 * Nulls sort first. Two digit-only strings compare as integers, so "9" sorts before "10".
	 * Digit-only strings sort before other strings; other string pairs compare by pinyin.getFirstSpell. Unhandled types compare equal.
	 */
	public static int CompareObjects(Object L, Object R)
	{
		int c;
		if(L==null)
		{
			if(R==null)
				c = 0;
			else
				c = -1;
		}
		else if(R==null)
			c = 1;
		else if(L==R)
			c = 0;
		else if(L!=null && L.equals(R))
			c = 0;//String/Integer
		else{
			// If either side is a Date, both are converted before comparing.
			if(L instanceof Date || R instanceof Date){
				L = Api.datetime.dateFromString(L, null);
				R = Api.datetime.dateFromString(R, null);
			}
			Object _l = L, _r = R;
			if(L instanceof Key)
				_l = ((Key)L).getKey();
			if(R instanceof Key)
				_r= ((Key)R).getKey();
			if(_l instanceof Date){
				c = ((Date)_l).compareTo((Date)_r);
			}
			else{
				if(_l instanceof String){
					String l = (String)_l;
					if(_r instanceof String){
						if(isNumeric0(l)){
							String r = (String)_r;
							if(isNumeric0(r)){
								c = new BigInteger(l).compareTo(new BigInteger(r));
								return c;
							}
							return -1;
						}
						else if(isNumeric0((String)_r))
							return 1;
						String firstSpellL = pinyin.getFirstSpell(l);
						String firstSpellR  =pinyin.getFirstSpell((String)_r);
						return firstSpellL.compareTo(firstSpellR);
					}
					c = l.compareTo((String)_r);
				}
				else if(_l instanceof Integer)
					c = ((Integer)_l).compareTo((Integer)_r);
				else if(_l instanceof Long)
					c = ((Long)_l).compareTo((Long)_r);
				else if(_l instanceof Float)
					c = ((Float)_l).compareTo((Float)_r);
				else if(_l instanceof Double)			
					c = ((Double)_l).compareTo((Double)_r);
				else if(_l instanceof Character)
					c = ((Character)_l).compareTo((Character)_r);
				else
					c = 0;
			}
		}
		return c;
	}

	/**
	 * E.g. "name, age desc": rows with equal names fall through to age, negated for descending;
	 * the first non-zero result decides and 0 means all fields tie.
	 */
	public int compare(T arg0, T arg1) 
	{
		int val=0;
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
			val = CompareObjects(((Node)arg0).getValue(field), ((Node)arg1).getValue(field));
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
