/*
 * Converts between Java collections or arrays and org.json values, and wraps JSON arrays and
 * objects in small helper classes that read, filter, reshape and convert them. The private toJSON
 * dispatcher is the shared path for nested values. Maps become JSONObject, lists and Object arrays
 * become JSONArray, dates become strings formatted by Api.datetime, and null becomes
 * JSONObject.NULL, all recursively. The factory methods object, array, arrays, objects, table and
 * matrix return helpers that keep a reference to the value passed in. Most helper methods only
 * read that value, but removeJsonArrayItem can change it in place. JSONExceptions inside loops are
 * usually printed and the element skipped, so results can be partial rather than thrown.
 */
package com.pelvorio.comm.utils;

import android.os.Build;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
    /**
     * Compares by reference (==), not equals, so a distinct but equal String or number is not
     * found and the result is -1.
     */
    public static int findObjFromJsonArray(JSONArray a,Object obj) throws JSONException
    {
        for (int i = 0; i < a.length(); i++)
        {
            if (a.get(i) == obj) return i;
        }
        return -1;
    }

    /**
     * Each row is a [key, value] pair whose key is stringified. A later row with the same key
     * string overwrites an earlier one, and every row needs at least two elements.
     */
    public static Map<String, Object> toMap(Object[][] objects)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Object[] pair : objects)
        {
            map.put(pair[0].toString(), pair[1]);
        }
        return map;
    }
    /**
     * Reads a flat alternating list, e.g. {"a",1,"b",2} gives {a=1,b=2}. The casts are unchecked,
     * so a wrong type only shows when the caller reads the map. An odd length makes the last key
     * read past the end and throw.
     */
    public static <T, M> Map<T, M> toMap(Object[] objects)
    {
        Map<T, M> map = new HashMap<T, M>();
        for (int i = 0; i < objects.length; i += 2)
        {
            map.put((T) objects[i], (M) objects[i + 1]);
        }
        return map;
    }

    /**
     * Emits one two-element [key, value] array per entry, in the map's key-set order, which for a
     * HashMap is unspecified.
     */
    public static JSONArray mapToArrays(Map<String, String> map)
    {
        JSONArray a = new JSONArray();
        for (String key : map.keySet())
        {
            JSONArray t = new JSONArray();
            t.put(key);
            t.put(map.get(key));
            a.put(t);
        }
        return a;
    }

    public static JSONObjectsHelper objects(JSONArray array)
    {
        return new JSONObjectsHelper(array);
    }

    /**
     * Elements are copied as stored, so JSONObject.NULL entries stay as that sentinel and are not
     * turned into Java null.
     */
    public static List toList(JSONArray a)
    {
        List l = new ArrayList();
        for (int i = 0; i < a.length(); i++)
        {
            l.add(a.opt(i));
        }
        return l;
    }

    public static ArrayList toList(Object[] a)
    {
        ArrayList l = new ArrayList();
        for (int i = 0; i < a.length; i++)
        {
            l.add(a[i]);
        }
        return l;
    }

    public static MatrixHelper matrix(Object[][] m)
    {
        return new MatrixHelper(m);
    }

    public static ArrayHelper array(Object[] a)
    {
        return new ArrayHelper(a);
    }

    /**
     * Copies row references only, so the matrix rows are the same arrays held in the list.
     */
    public static Object[][] toMatrix(List<Object[]> list)
    {
        Object[][] m = new Object[list.size()][];
        for (int i = 0; i < list.size(); i++)
        {
            m[i] = list.get(i);
        }
        return m;
    }

    /**
     * The order of checks matters: Object[][] is also an Object[], so nested matrices become
     * arrays of arrays here. Dates use the two-argument formatDatetime with null, unlike
     * toJsonObject.
     */
    private static Object toJSON(Object val)
    {
        if (val instanceof Map<?, ?>)
            return JSONHelper.toJson((Map<?, ?>) val);
        if (val instanceof List<?>)
            return JSONHelper.toJsonArray((List<?>) val);
        if (val instanceof Date)
            return Api.datetime.formatDatetime((Date) val, null);
        if (val instanceof Object[])
            return JSONHelper.toJsonArray((Object[])val);
        if (val == null)
            return JSONObject.NULL;
        // Any class whose fully qualified name ends in "Key" is sent as its string form, and a
        // string form equal to "null" in any case becomes JSONObject.NULL instead of text.
        if(val.getClass().getName().endsWith("Key"))
        {
            if(val.toString().equalsIgnoreCase("null")) return JSONObject.NULL;
            return val.toString();
        }
        return val;
    }

    /**
     * Null values survive as JSONObject.NULL because toJSON maps them first. A JSONException from
     * putOpt, such as for a NaN or infinite Double, is printed and only that entry is dropped.
     */
    public static JSONObject toJson(Map<?, ?> m)
    {
        JSONObject obj = new JSONObject();
        for (Object key : m.keySet())
        {
            Object val = toJSON(m.get(key));
            try
            {
                obj.putOpt(key.toString(), val);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Every element goes through toJSON, so nested maps, lists, arrays and dates are converted
     * recursively.
     */
    public static JSONArray toJsonArray(List<?> l)
    {
        JSONArray jsonArray = new JSONArray();
        for (Object val : l)
        {
            jsonArray.put(toJSON(val));
        }
        return jsonArray;
    }

    /**
     * Groups a flat array into consecutive rows of splitCount, e.g. [a,b,c,d] with 2 gives
     * [[a,b],[c,d]]. splitCount must be positive, and a.length must be a multiple of it. Otherwise
     * the last group indexes past the end and throws ArrayIndexOutOfBoundsException.
     */
    public static JSONArray toJsonArraysBySplitList(Object[] a,int splitCount)
    {
        JSONArray jsonArrays = new JSONArray();
        for(int i=0;i<a.length;i+=splitCount)
        {
            JSONArray jsonArray = new JSONArray();
            for(int si=0;si<splitCount;si++)
                jsonArray.put(toJSON(a[i+si]));
            jsonArrays.put(jsonArray);
        }
        return jsonArrays;
    }

    public static JSONArray toJsonArraysByPairs(Object...a)
    {
        return toJsonArraysBySplitList(a,2);
    }

    /**
     * Null rows are skipped, so the result can have fewer rows than list2d and its indices may not
     * line up with the input.
     */
    public static JSONArray toJsonArrays(Object[][] list2d)
    {
        JSONArray jsonArray = new JSONArray();
        for (Object[] list : list2d)
        {
            if(list==null || list==JSONObject.NULL) continue;
            JSONArray a = new JSONArray();
            for (Object val : list)
            {
                a.put(toJSON(val));
            }
            jsonArray.put(a);
        }
        return jsonArray;
    }

    /**
     * Builds an object from [name, value] rows, and a null matrix gives an empty object. Each
     * pair[0] must be a String. Values other than null, Date, Object[][] and Object[] are put as
     * they are, without toJSON, so a Map or List value is not converted here. Any JSONException,
     * such as a null name or NaN, makes the whole result null rather than a partial object.
     */
    public static JSONObject toJsonObject(Object[][] objects)
    {
        JSONObject obj = new JSONObject();
        if (objects == null) return obj;
        for (Object[] pair : objects)
        {
            String name = null;
            Object objPair = null;
            try
            {
                name = (String) pair[0];
                objPair = pair[1];
                // Object[][] is tested before Object[] because every Object[][] is also an
                // Object[]. Reversing the checks would turn nested name/value rows into plain
                // arrays.
                if (objPair == null) objPair = JSONObject.NULL;
                else if (objPair instanceof Date)
                    objPair = Api.datetime.formatDatetime((Date) objPair);
                else if (objPair instanceof Object[][])
                    objPair = toJsonObject((Object[][]) objPair);
                else if (objPair instanceof Object[])
                    objPair = toJsonArrayByItems((Object[])objPair);
                obj.put(name, objPair);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return obj;
    }

    /**
     * Flat alternating form, e.g. {"id",5,"when",date}, with names taken through toString. Unlike
     * the matrix overload, a plain Object[] value is put unconverted. An odd length throws when
     * reading the missing value, and a JSONException returns null.
     */
    public static JSONObject toJsonObject(Object[] objects)
    {
        JSONObject obj = new JSONObject();
        for (int i=0;i<objects.length;i+=2)
        {
            String name = null;
            Object objPair = null;
            try
            {
                name = objects[i].toString();
                objPair = objects[i+1];
                if (objPair == null) objPair = JSONObject.NULL;
                else if (objPair instanceof Date)
                    objPair = Api.datetime.formatDatetime((Date) objPair);
                else if (objPair instanceof Object[][])
                    objPair = toJsonObject((Object[][]) objPair);
                obj.put(name, objPair);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return obj;
    }

    /**
     * Converts each element through toJSON; the varargs toJsonArray below does the same.
     */
    public static JSONArray toJsonArrayByItems(Object[] items)
    {
        JSONArray a = new JSONArray();
        for(Object o : items)
            a.put(toJSON(o));
        return a;
    }
    /**
     * A single Object[] argument is received as params itself, so its elements, not the array,
     * become the entries. A single List argument resolves to the List overload instead.
     */
    public static JSONArray toJsonArray(Object...params)
    {
        JSONArray array = new JSONArray();
        for(Object p : params)
            array.put(JSONHelper.toJSON(p));
        return array;
    }

    public static JSONObjectHelper object(JSONObject object)
    {
        return new JSONObjectHelper(object);
    }

    public static JSONArrayHelper array(JSONArray jsonArray)
    {
        return new JSONArrayHelper(jsonArray);
    }

    public static JSONTableHelper table(JSONObject table) throws JSONException
    {
        return new JSONTableHelper(table);
    }
    public static JSONTableHelper table(JSONArray table) throws JSONException
    {
        return new JSONTableHelper(table);
    }
    public static JSONArraysHelper arrays(JSONArray jsonArray)
    {
        return new JSONArraysHelper(jsonArray);
    }

    /**
     * Predicate used by JSONArrayHelper.findInArray; items are cast unchecked to T before match is
     * called.
     */
    public interface IFinder<T>
    {
        boolean match(T item);
    }

    /**
     * Wraps a JSON array whose elements are themselves arrays, treated as rows.
     */
    public static class JSONArraysHelper
    {
        JSONArray arrays;

        public JSONArraysHelper(JSONArray jsonArray)
        {
            arrays = jsonArray;
        }

        public Map toMap()
        {
            return toMap(0, 1);
        }

        /**
         * Takes key and value from fixed column positions of each row, e.g. [["a",1],["b",2]]
         * gives {a=1,b=2}. A row that is not an array or is too short is printed and skipped.
         * Duplicate keys keep the last row.
         */
        public Map toMap(int keyIndex, int valueIndex)
        {
            Map map = new HashMap();
            for (int i = 0; i < arrays.length(); i++)
            {
                try
                {
                    JSONArray a = arrays.getJSONArray(i);
                    map.put(a.get(keyIndex), a.get(valueIndex));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return map;
        }

        /**
         * names[k] maps to column k of each row through JSONArrayHelper.toMap. A null wrapped
         * array gives an empty list.
         */
        public List<Map<String, Object>> toMaps(String[] names)
        {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            if (arrays == null)
                return list;

            for (int i = 0; i < arrays.length(); i++)
            {
                try
                {
                    list.add(array(arrays.getJSONArray(i)).toMap(names));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return list;
        }

        /**
         * A row that is not a JSONArray leaves null in its slot instead of being dropped, so
         * matrix indices stay aligned with the source.
         */
        public Object[][] toMatrix()
        {
            Object[][] m = new Object[arrays.length()][];
            for (int i = 0; i < arrays.length(); i++)
            {
                try
                {
                    m[i] = array(arrays.getJSONArray(i)).toObjects();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return m;
        }
    }

    public static class JSONObjectHelper
    {
        JSONObject obj;

        public JSONObjectHelper(JSONObject jsonObject)
        {
            obj = jsonObject;
        }

        /**
         * Values come out in the order of names. A single missing name makes the whole result
         * null, not a shorter array.
         */
        public JSONArray selectToJsonArray(String[] names)
        {
            JSONArray array = new JSONArray();
            for (int i = 0; i < names.length; i++)
            {
                try
                {
                    array.put(obj.get(names[i]));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
            return array;
        }

        /**
         * Shallow copy: nested JSONObject and JSONArray values stay as org.json objects.
         */
        public Map<String, Object> toMap()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> it = obj.keys();
            while (it.hasNext())
            {
                String key = it.next();
                try
                {
                    map.put(key, obj.get(key));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return map;
        }

        /**
         * Nested objects become maps recursively, but nested arrays go through the shallow toList.
         * Objects inside arrays therefore remain JSONObject instances; json2list is the form that
         * recurses into arrays too.
         */
        public Map<String, Object> json2map()
        {
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> it = obj.keys();
            while (it.hasNext())
            {
                String key = it.next().toString();
                try
                {
                    Object value = obj.get(key);
                    if (value instanceof JSONObject)
                    {
                        map.put(key, JSONHelper.object((JSONObject) value).json2map());
                    }
                    else if (value instanceof JSONArray)
                    {
                        map.put(key, array((JSONArray) value).toList());
                    }
                    else
                    {
                        map.put(key, value);
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return map;
        }
    }

    public static class JSONArrayHelper
    {
        JSONArray array;

        public JSONArrayHelper(JSONArray jsonArray)
        {
            array = jsonArray;
        }

        /**
         * An out-of-range index returns the array unchanged. From API 19, JSONArray.remove changes
         * the wrapped array in place and returns it. Earlier versions return a new copy without
         * that element and leave the original as it was. Callers must use the returned array
         * rather than rely on either behavior.
         */
        public JSONArray removeJsonArrayItem(int index)
        {
            if (index < 0 || index >= array.length())
            {
                return array;
            }
            if (Build.VERSION.SDK_INT >= 19)
            {
                array.remove(index);
                return array;
            }

            JSONArray newArray = new JSONArray();
            for (int i = 0; i < array.length(); i++)
            {
                if (i == index) continue;
                else
                {
                    try
                    {
                        newArray.put(array.get(i));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
            return newArray;
        }

        /**
         * Unchecked cast to T. A null wrapped array gives an empty list, and JSONObject.NULL
         * elements are kept as the sentinel.
         */
        public <T> List<T> toList()
        {
            List<T> list = new ArrayList<T>();
            if (array == null)
                return list;
            for (int i = 0; i < array.length(); i++)
            {
                list.add((T) array.opt(i));
            }
            return list;
        }

        /**
         * Positional, e.g. keys {"id","name"} over [7,"x"] gives {id=7,name=x}. i++ is evaluated
         * before get can throw, so a failed index still advances i. Later keys stay aligned, and
         * extra keys beyond the array are simply absent.
         */
        public Map<String, Object> toMap(String[] keys)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            int i = 0;
            for (String key : keys)
            {
                try
                {
                    map.put(key, array.get(i++));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return map;
        }

        /**
         * A key such as "type=2" stores the literal "2" under "type" without reading the array.
         * Every other key reads the element at its own index i, so empty and literal keys still
         * use up a position. split with -1 keeps a trailing empty part, so "flag=" maps to "". For
         * "a=b=c" only "b" is kept. An '=' in first position is read from the array as an ordinary
         * key. A JSONException ends the loop quietly, keeping the entries already added.
         */
        public Map<String, Object> json2map(String[] keys)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            try
            {
                for (int i = 0; i < keys.length; i++)
                {
                    if (keys[i].length() == 0) continue;

                    if (keys[i].indexOf("=") > 0)
                    {
                        String[] nameValue = keys[i].split("=", -1);
                        map.put(nameValue[0], nameValue[1]);
                    }
                    else
                    {
                        Object val = array.get(i);
                        if (val == null)
                            val = "";
                        map.put(keys[i], val);
                    }
                }
            }
            catch (JSONException e)
            {

            }
            return map;
        }

        /**
         * Each element is converted by optString. A null wrapped array gives an empty String
         * array.
         */
        public String[] toStrings()
        {
            if (array == null)
                return new String[0];
            String[] list = new String[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                list[i] = array.optString(i);
            }
            return list;
        }

        /**
         * Allocates a rows x cols Double matrix through reflection and fills it with Api.getNumber
         * of each cell. Every row must be an array with at least cols entries. When a row fails,
         * the cells already filled remain and the rest of that row stays null.
         */
        public Double[][] toDoubleMatrix(int cols)
        {

            int i = 0;
            Double[][] m = (Double[][]) Array.newInstance(Double.class, new int[]{array.length(), cols});
            for (; i < array.length(); i++)
            {
                try
                {
                    JSONArray a = array.getJSONArray(i);
                    for (int j = 0; j < cols; j++)
                    {
                        m[i][j] = Api.getNumber(a.get(j));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return m;
        }


        /**
         * Elements that are not JSONObjects are printed and skipped, so the list can be shorter
         * than the array. Each map is shallow, as in JSONObjectHelper.toMap.
         */
        public List<Map<String, Object>> toMapList()
        {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            if (array == null)
                return list;

            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    list.add(object(array.getJSONObject(i)).toMap());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return list;
        }

        /**
         * Fully recursive: objects go through json2map and arrays through json2list, so no
         * org.json containers remain at any depth.
         */
        public List<?> json2list()
        {
            List<Object> l = new ArrayList<Object>();
            for (int i = 0, size = array.length(); i < size; i++)
            {
                try
                {
                    Object val = array.get(i);
                    if (val instanceof JSONObject)
                        l.add(JSONHelper.object((JSONObject) val).json2map());
                    else if (val instanceof JSONArray)
                        l.add(JSONHelper.array((JSONArray) val).json2list());
                    else
                        l.add(val);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return l;
        }

        /**
         * The picker gets the source index, so indices still match the input even when non-object
         * elements are skipped and the result is shorter.
         */
        public JSONArray selectToArray(IPicker<JSONObject, Object> picker)
        {
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    result.put(picker.pick(i, array.getJSONObject(i)));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Keeps the matching JSONObject instances themselves, not copies. Non-object elements are
         * skipped.
         */
        public JSONArray select(ISelector<JSONObject> selector)
        {
            JSONArray filteredArray = new JSONArray();
            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    JSONObject obj = array.getJSONObject(i);
                    if (selector.isMatch(obj))
                    {
                        filteredArray.put(obj);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return filteredArray;
        }

        /**
         * Pairs names with elements by position and stops at the shorter one, e.g. {"a","b","c"}
         * over [1,2] gives {a:1,b:2}. Any JSONException returns null.
         */
        public JSONObject toJsonObject(String[] names)
        {
            JSONObject obj = new JSONObject();
            for (int i = 0; i < names.length; i++)
            {
                if (i >= array.length()) break;
                try
                {
                    obj.put(names[i], array.get(i));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
            return obj;
        }

        /**
         * Returns the first element the finder accepts, or null when none match or the array is
         * empty.
         */
        public <T> T findInArray(IFinder<T> finder)
        {
            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    Object obj = array.get(i);
                    if (finder.match((T)obj))
                    {
                        return (T)obj;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * An element that get rejects leaves null in its slot, so the length always equals the
         * JSON array's length.
         */
        public Object[] toObjects()
        {
            Object[] a = new Object[array.length()];
            for(int i=0;i<array.length();i++)
                try
                {
                    a[i]=array.get(i);
                }
                catch( JSONException e)
                {
                    e.printStackTrace();
                }
            return a;
        }

        /**
         * Builds a new array with params placed before the element at indexAt, e.g. [a,b,c] with
         * insert(1,x,y) gives [a,x,y,b,c]. If indexAt is outside 0..length-1, params are appended
         * at the end. The wrapped array is not modified.
         */
        public JSONArray insert(int indexAt,Object... params)
        {
            JSONArray newArray = new JSONArray();
            try
            {
                boolean isInserted=false;
                for(int i=0;i<array.length();i++) {
                    if (indexAt == i) {
                        for (Object p : params) {
                            newArray.put(newArray.length(), p);
                            isInserted=true;
                        }
                    }
                    newArray.put(newArray.length(), array.get(i));
                }
                if(!isInserted)
                {
                    for(Object p:params)
                        newArray.put(newArray.length(),p);
                }
                return newArray;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return newArray;
        }

        /**
         * Matches by reference like findObjFromJsonArray, then inherits removeJsonArrayItem's
         * split between in-place removal and a new copy. With no match the wrapped array is
         * returned.
         */
        public JSONArray removeItem(Object obj)
        {
            for(int i=0;i<array.length();i++)
            {
                if(array.opt(i)==obj)
                    return removeJsonArrayItem(i);
            }
            return array;
        }
    }

    public static class ArrayHelper<T>
    {
        Object[] array;

        public ArrayHelper(T[] a)
        {
            array = a;
        }

        /**
         * Returns a new array without null elements, in their original order.
         */
        public Object[] removeNull()
        {
            List list = new ArrayList<Object>();
            for (Object o : array)
                if (o != null) list.add(o);
            return list.toArray();
        }

        /**
         * The slot res[i] is evaluated before ++i, so the first element is stored in res[0] while
         * the picker receives position 1. Every element must be an Object[].
         */
        public Integer[] select(IPicker<Object[], Integer> picker)
        {
            Integer[] res = new Integer[array.length];
            int i = 0;
            for (Object o : array)
            {
                res[i] = picker.pick(++i, (Object[]) o);
            }
            return res;
        }

        /**
         * Cast to T is unchecked; kept elements are returned in input order.
         */
        public Object[] select(ISelector<T> selector)
        {
            List l = new ArrayList();
            for (Object obj : array)
            {
                if (selector.isMatch((T) obj))
                    l.add(obj);
            }
            return l.toArray();
        }
    }

    public static class MatrixHelper
    {
        Object[][] matrix;

        public MatrixHelper(Object[][] m)
        {
            matrix = m;
        }

        /**
         * Reads column col of every row. Each cell must be an Integer or null, and every row must
         * be long enough.
         */
        public Integer[] toIntegerArray(int col)
        {
            Integer[] a = new Integer[matrix.length];
            for (int i = 0; i < matrix.length; i++)
            {
                a[i] = (Integer) matrix[i][col];
            }
            return a;
        }
    }

    public static class JSONObjectsHelper
    {
        JSONArray objects;

        public JSONObjectsHelper(JSONArray arrObjects)
        {
            objects = arrObjects;
        }

        /**
         * One row per object, holding the selectedCols values in the order given. Elements that
         * are not objects produce no row.
         */
        public JSONArray select(String... selectedCols)
        {
            JSONArray arrResult = new JSONArray();
            for (int i = 0; i < objects.length(); i++)
            {
                JSONObject t = objects.optJSONObject(i);
                if (t == null || t == JSONObject.NULL) continue;
                JSONArray a = new JSONArray();
                for (String col : selectedCols)
                {
                    a.put(t.opt(col));
                }
                arrResult.put(a);
            }
            return arrResult;
        }

        /**
         * Returns the first object whose key field equals value and that also matches each
         * name/value pair in filters, e.g. find("id",3,"type","a"). Comparison uses equals, so
         * types must match exactly. An object lacking a filter field fails, and filters must come
         * in complete pairs.
         */
        public JSONObject find(String key, Object value, Object... filters)
        {
            for (int i = 0; i < objects.length(); i++)
            {
                JSONObject obj = objects.optJSONObject(i);
                if (obj == null || obj == JSONObject.NULL) continue;
                if (obj.opt(key) != null && obj.opt(key).equals(value))
                {
                    boolean bMatchFilters = true;
                    for (int j = 0; j < filters.length; j += 2)
                    {
                        if (obj.opt(filters[j].toString()) == null || obj.opt(filters[j].toString()).equals(filters[j + 1]) == false)
                        {
                            bMatchFilters = false;
                            break;
                        }
                    }
                    if (bMatchFilters)
                        return obj;
                }
            }
            return null;
        }
    }

    public static class JSONTableHelper
    {
        JSONArray rows;
        JSONArray cols;
        /**
         * Expects [rows, columns] at positions 0 and 1; either missing throws JSONException here.
         */
        public JSONTableHelper(JSONArray table) throws JSONException
        {
            rows = table.getJSONArray(0);
            cols = table.getJSONArray(1);
        }
        
        /**
         * Reads the "_rows" and "_columns" arrays; either missing throws JSONException here.
         */
        public JSONTableHelper(JSONObject table) throws JSONException
        {
            rows = table.getJSONArray("_rows");
            cols = table.getJSONArray("_columns");
        }

        /**
         * Zips column names with each row's positional values, e.g. columns ["id","name"] and row
         * [1,"a"] give {"id":1,"name":"a"}. A JSONException stops the conversion and returns the
         * rows built so far.
         */
        public JSONArray toJSONObjects()
        {
            JSONArray result = new JSONArray();
            try
            {
                for (int i = 0; i < rows.length(); i++)
                {
                    JSONArray ra = rows.optJSONArray(i);
                    JSONObject ro = new JSONObject();
                    for (int j = 0; j < cols.length(); j++)
                    {
                        ro.put(cols.optString(j), ra.opt(j));
                    }
                    result.put(ro);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return result;
        }
    }
}
