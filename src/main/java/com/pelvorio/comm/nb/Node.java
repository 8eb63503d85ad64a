/*
 * Represents one table row in a tree of rows held by a document, with column values in a map keyed
 * by name and child rows in named branches. A lock flag chooses how values are written: unlocked,
 * setValue stores into the map; locked, getValue reads through doc.flashs and update hands changes
 * to doc.flashs. The loadBy overloads fill columns from a Map, JSONObject, List or JSONArray and
 * pass nested arrays to the branch with the same name. committed applies a new, modified or
 * deleted status by detaching the row from, and reattaching it to, the branches found through doc
 * and its parent foreign keys.
 */
package com.pelvorio.comm.nb;

import com.pelvorio.comm.datasource.Fragment;
import com.pelvorio.comm.datasource.Fragments;
import com.pelvorio.comm.datasource.ISQLServerDataSource;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.StringJoiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public
abstract class Node 
{
	/**
	 * Subclasses supply column names, primary-key column names and table name; the order of
	 * getCols sets which column each element fills in the List and JSONArray loaders.
	 */
	abstract protected String[] getCols();
	abstract protected String[] getKeys(); 
	abstract public String getTableName();
	
    /**
     * The root document; a node whose doc is itself is never added to a branch.
     * findParentBranches, getValue and update while locked all dereference it.
     */
    public Document doc = null;
    
    /**
     * False while loading or applying committed changes so setValue writes the map directly; true
     * afterwards so writes go through update to doc.flashs.
     */
    private boolean __locked = false;
    
    public boolean isNodeLocked(){
    	return __locked;
    }
    
    /**
     * While locked, setValue ignores names with no map entry, so a column must be seeded here with
     * null before later locked writes can reach it.
     */
    public void initColumns(){
    	for(String k: this.getCols()){
    		if(!this.__values.containsKey(k))
    			this.__values.put(k, null);
    	}
    }
    
    /**
     * The List and JSONArray forms assign by column position and ignore isProtocol; any other type
     * is silently ignored.
     */
    public void loadData(Object data, boolean isProtocol){
    	if(data instanceof Map)
    		loadBy((Map<String, Object>) data, isProtocol);
    	else if(data instanceof JSONObject)
    		loadBy((JSONObject)data, isProtocol);
    	else if(data instanceof List)
    		loadBy((List<Object>)data);
    	else if(data instanceof JSONArray)
    		loadBy((JSONArray)data);
    }
    /**
     * Unlocks while the parent branches add this node so values set during the add are stored
     * directly, then locks; the root still ends locked.
     */
    public void addToDocument(boolean isProtocol){
    	__locked = false; 
    	if(this.doc!=this){
			List<Branch<Node>> branches = this.findParentBranches();
			for(Branch<Node>branch: branches){
				branch.addNode(this, isProtocol, true);
			}
    	}
    	__locked = true;
    }
    
    /**
     * Builds the controller name by dropping each ".schema." segment and appending "Controller",
     * e.g. a.b.schema.Order gives a.b.OrderController; returns null after printing the stack trace
     * when the class is missing or cannot be instantiated.
     */
    public NodeController<Node> newController(){
    	String ctrlClass = this.getClass().getName().replaceAll("\\.schema\\.", ".") + "Controller";
    	try{
    		Class aclass = Class.forName(ctrlClass);
    		if(aclass!=null){
    			NodeController<Node> controller = (NodeController<Node>) aclass.newInstance();
    			controller.setNode(this);
    			return controller;
    		}
    	}
		catch(InstantiationException e){
			e.printStackTrace();
		}
		catch(IllegalAccessException e){
			e.printStackTrace();
		}
		catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		return null;
    }
    
    
	@SuppressWarnings("unchecked")
    public <T extends NodeController<?>> T getController(Class<T> ctrlClass){
		try{
			NodeController controller = ctrlClass.newInstance();
			controller.setNode(this);
			return (T) controller;
		}
		catch(InstantiationException e){
			e.printStackTrace();
		}
		catch(IllegalAccessException e){
			e.printStackTrace();
		}
		return null;
    }

	public void removeChilds(boolean isProtocol){
        for(Branch<Node> branch: this._branches){
            branch.remove(isProtocol);
        } 
	}    
    
	/**
	 * Children are removed first, then this node leaves its parent branches, and only then does
	 * the controller, if one exists, get nodeWillDelete.
	 */
	public void remove(boolean isProtocol){ 
    	removeChilds(isProtocol);
		removeFromDocument(isProtocol);
		NodeController<Node> ctrl = this.newController();
		if(ctrl!=null){
			ctrl.nodeWillDelete();
		}
    }
    

	public void removeFromDocument(boolean isProtocol){
		List<Branch<Node>> branches = this.findParentBranches();
		for(Branch<Node> branch: branches){
			branch.removeNode(this, isProtocol);
		} 
	}
	 
	/**
	 * When unlocked this stores directly. When locked the change goes to doc.flashs, except that
	 * an Integer replaced by an equal Float or Double, e.g. 5 by 5.0, is dropped.
	 */
	public void update(String key, Object value){
		if(this.isNodeLocked()!=true){
			this.setValue(value, key);
		}		
		else{
			Object old_value =this.getValue(key);
			if(old_value!=null && old_value instanceof Integer
				&& (value instanceof Float || value instanceof Double)
				&& ((Integer)old_value + 0.0)== ((Number)value).doubleValue())
		 		return;
			doc.flashs.updateNode(this, key, value);
		}  
	}
	 
	/**
	 * Case-sensitive, unlike hasCol.
	 */
	public boolean isPrimaryKey(String key){
		for(String s:this.getKeys()){
			if(key.equals(s))
				return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public ForeignKey<Node> getParentKey(String key){
		Object v = getValue(key);
		if(v instanceof ForeignKey<?>){
			ForeignKey<Node> fk = (ForeignKey<Node>) v;
			if(fk.isParentKey())
				return fk;
		}			
		return null;
	}
	
	private List<ForeignKey<Node>> getParentKeys(){
		List<ForeignKey<Node>> fks = new ArrayList<ForeignKey<Node>>();
		for(String key :this.getCols()){
			ForeignKey<Node> fk = this.getParentKey(key); 
			if(fk!=null){
				fks.add(fk);
			}
		}
		return fks;
	}
	
	// status: 1 = new, 2 = modified, 3 = deleted
    public boolean committed(int status, Map<String, Object> data){
        doc.setLastModifyDate(new Date());
        __locked = false;
        switch(status){
        case 1:
        	// addToDocument locks again, but each child is then committed as new as well and the
        	// lock is reset at the end.
        	addToDocument(true);
        	for(Branch<Node> branch:_branches){
        		for(Node node: branch){
        			node.committed(1, null);
        		}
        	}
        	break;
        case 2: {
			boolean move = false;
	   		// Only keys that are primary keys or parent foreign keys move the node; each such key
	   		// detaches it from the branch holding it, looked up before loadBy while the old parent
	   		// link is still set. data must not be null here.
	   		for(String key:data.keySet()){ 
				if(this.isPrimaryKey(key)){
					Branch<Node> branch = doc.findBranchOf(this); 
					if(branch!=null){
						branch.removeNode(this, true);
					}
				}
				else{
					ForeignKey<Node> pk = this.getParentKey(key);
					if(pk!=null){
						Branch<Node> branch = pk.getObj().findBranchOf(this);
						if(branch!=null){
							branch.removeNode(this, true);
						}
					}						
					else 
						continue;
				}
				move=true;
			} 
			this.loadBy(data, false);   
			if(move==true){
				// Reattaches the node under its newly loaded values.
				this.addToDocument(true);
			} 
        }
        	break;
        case 3:
        	this.remove(true);  
        	break;
        default:
        	break;
        } 
        __locked = true;        
        return true;
    }
    
	/**
	 * Tries a branch whose item class is exactly desNode's class, then each branch whose keys pass
	 * Api.A_in_B against desNode's keys: it finds the child row by desNode's values for those keys
	 * and searches that child recursively. Null when nothing matches.
	 */
	public Branch<Node> findBranchOf(Node desNode)
	{
		//try exact
		for(Branch<Node> branch: this._branches)
		{
			if(branch.getItemClass()==desNode.getClass())
				return branch;
		}
		//try keys
		for(Branch<Node> branch: this._branches)
		{
			if(Api.A_in_B(branch.getKeys(), desNode.getKeys()))
			{
				Node node = branch.find(desNode.toArrayByItems(branch.getKeys()).toArray(new Object[branch.getKeys().length]), false);
				if(node==null)
					continue;
				branch = node.findBranchOf(desNode);
				if(branch!=null)
					return branch;
			}
		}
		return null;
	}

	public void merge(JSONObject obj){
		__locked = false;
		this.loadBy(obj, true);
		__locked = true;
	}


	/**
	 * A value may be a Key object, which setValue updates in place through setKey instead of
	 * replacing.
	 */
	private Map<String, Object> __values = new HashMap<String , Object>();
    /**
     * Branches by name and in insertion order; addSubBranches keeps both in step.
     */
    protected Map<String, Branch<Node>> _branchesMap = new HashMap<String, Branch<Node>>();
    protected List<Branch<Node>> _branches = new ArrayList<Branch<Node>>();
 
    /**
     * Matches case-insensitively, but setValue then stores under the incoming spelling.
     */
    private boolean hasCol(String key){
    	for(String s:this.getCols()){
    		if(key.equalsIgnoreCase(s))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Column keys go through setValue; branch keys must hold a List and are collected, then loaded
     * in _branches order; other keys are ignored.
     */
    private void loadBy(Map<String, Object> map, boolean isProtocol){
    	Map<String, List<Object>> branchsDict = new HashMap<String, List<Object>>();
    	for(String key:map.keySet()){
    		if(this.hasCol(key))
    			this.setValue(map.get(key), key);
    		else if(_branchesMap.containsKey(key)){
        		branchsDict.put(key, (List<Object>)map.get(key));
        	}
    	}
    	
    	if(branchsDict.size()>0){
    		for(Branch<Node> branch:this._branches){
    			if(!branchsDict.containsKey(branch.name))
    				continue;    			
    			branch.loadBy(branchsDict.get(branch.name), isProtocol);
    		}
    	} 
    }
    
    /**
     * Extra values or extra columns are ignored, e.g. five values for three columns fill only the
     * first three.
     */
    private void loadBy(List<?> list){
    	String[] fields = this.getCols();
    	for(int i=0; i< list.size() && i < fields.length; i++){
    		this.setValue(list.get(i), fields[i]);
    	}
    }
    
    /**
     * A branch key whose value is not a JSONArray is skipped after printing the stack trace.
     */
    private void loadBy(JSONObject obj, boolean isProtocol){
    	Map<String, JSONArray> branchsDict = new HashMap<String, JSONArray>();
    	Iterator<?> it = obj.keys();
    	while(it.hasNext()){
    		String key = (String)it.next();
    		if(this.hasCol(key)){
    			try {
					this.setValue(obj.get(key), key);
				} 
    			catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		else if(_branchesMap.containsKey(key)){
        		try {
					branchsDict.put(key, obj.getJSONArray(key));
				} 
        		catch (JSONException e) {
					e.printStackTrace();
				}
        	}
    	}
    	
    	if(branchsDict.size()>0){
    		for(Branch<Node> branch:this._branches){
    			if(!branchsDict.containsKey(branch.name))
    				continue;    			
    			branch.loadBy(branchsDict.get(branch.name), isProtocol);
    		}
    	} 
    }
    
    private void loadBy(JSONArray array){
    	String[] fields = this.getCols();
    	try{
	    	for(int i=0; i< array.length() && i < fields.length; i++){
	    		this.setValue(array.get(i), fields[i]);
	    	}
    	}
    	catch(JSONException e){
    		e.printStackTrace();
    	}
    }
    
    public Branch<Node> getIndex(String name){
    	return this._branchesMap.get(name);
    }
	 
	/**
	 * JSONObject.NULL becomes null. While locked, unknown names are ignored, Key values are
	 * updated in place without going through doc.flashs, and other values go through update.
	 */
	protected void setValue(Object value, String name){
		if(value == JSONObject.NULL)
			value = null;
		if(this.isNodeLocked()!=true){
			Object old = __values.get(name);
			if(old instanceof Key)
				((Key)old).setKey(value);
			else
				__values.put(name, value);
		}
		else{  
			if(!__values.containsKey(name)) 
				return;
			Object old = this.getValue(name);
			if(old instanceof Key)
            	((Key)old).setKey(value);
			else
				update(name, value);
		}
	}
	
    /**
     * Reduces a select list to bare names: repeatedly strips parenthesised groups not preceded by
     * a word character, then function calls, qualifier prefixes, "as" aliases and whitespace. E.g.
     * "t.id, sum(t.qty) as total" becomes "t.id,  as total", then "id,  as total", then
     * "id,total", giving [id, total].
     */
    public static String[] getNames(String fields){
        String tmp;
        do{
            tmp = fields;
            fields = tmp.replaceAll("(?<!\\w)\\([^\\(]*?\\)", "");
        }while(tmp.length()!=fields.length());
        fields = fields.replaceAll("\\w+\\([^\\(]*?\\)", "");
        fields = fields.replaceAll("[a-z|A-Z|_]\\w*\\.", "");
        fields = fields.replaceAll("\\w*\\s+as\\s+","");
        fields = fields.replaceAll("\\s+", "");
        return fields.split(",");
    }
    
    public static String[] getNames(String[] fields){
        return getNames(StringJoiner.join(",", fields));
    }  
	
	/**
	 * While locked, asks doc.flashs for the value, passing the stored one along.
	 */
	public Object getValue(String key){
		Object v = null; 
		if(this.isNodeLocked()){ 
			v = doc.flashs.get(this, key, __values.get(key));			
		}
		else
			v = __values.get(key);
		if(v!=null && v==JSONObject.NULL)
			return null;
		return v;
    }
    
	/**
	 * Reads the map directly, ignoring the lock and doc.flashs, and unwraps a Key.
	 */
	public Object getOldestValue(String key){
		Object v =__values.get(key);
		if(v instanceof Key)
        	v = ((Key)v).getKey();
		return v;
    }
	
	/**
	 * Other types are parsed from toString, so a non-numeric string throws NumberFormatException.
	 */
	public Double getDouble(String key){
		Object d = this.getValue(key);
		if(d instanceof Double)
			return (Double)d;
		else if(d==null)
			return null;
		else
			return Double.valueOf(d.toString());
	}
	
	protected Date getDateValue(String key){
		Object v = getValue(key);
		if(v instanceof Date)
			return (Date)v;
		if(v instanceof String){
			Object d = Api.datetime.parseDatetime((String)v, null);
			// Caches the parsed Date only when the string is the map's own object, so a value read
			// through doc.flashs is never written back.
			if(d!=null && v==__values.get(key))
				__values.put(key, d);
			return (Date)d;
		}
		return null;
	}
	
    public List<Object> toArray(String ... fields) {
        return toArrayByItems(fields);
    } 
    
    /**
     * An empty array means all columns; nulls are kept so positions line up with fields.
     */
    public List<Object> toArrayByItems(String[]fields){
    	if(fields.length==0)
    		fields = this.getCols();
    	List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < fields.length; i++) {
        	Object v = this.getValue(fields[i]);
        	if(v instanceof Key)
	        	v = ((Key)v).getKey();
            list.add(v);
        }
        return list;    	
    }
    
    /**
     * The render callback sees the value after Key unwrapping.
     */
    public <T> Map<String, Object> toDictByItems(String[]fields, IRender<T> render){
    	if(fields.length==0)
    		fields = this.getCols();
    	Map<String, Object> dict = new HashMap<String, Object>();
    	for(String key : fields){
        	Object v = this.getValue(key);
        	if(v instanceof Key)
	        	v = ((Key)v).getKey();
        	if(render!=null)
        		v = render.render((T) this, key, v);
            dict.put(key, v);
        }
    	return dict;
    }
    private Map<String, Object> toDictByItems(String[]fields){
    	return toDictByItems(fields, null);
    }

    public Map<String, Object> toDict(String ... fields){
    	return toDictByItems(fields);
    }
    
    public Map<String, Object> toDictWithBranches(){
    	Map<String, Object> dict = this.toDict();
    	for(int i=0; i< _branches.size();i++){
    		Branch<Node> branch = _branches.get(i);
    		// A branch overwrites any column with the same name.
    		dict.put(branch.name, branch.toArrays());
    	}
    	return dict;
    }
    
	public void addSubBranches(Branch<Node> branch, String name){
		_branches.add(branch);
		_branchesMap.put(name, branch);
	}
    
    /**
     * Stops at the first branch whose load is negative and returns -1, leaving later branches
     * unloaded.
     */
    protected int loadSubBranches(ISQLServerDataSource ds, boolean isProtocol){
    	for(Branch<Node> branch: _branches){
    		if(branch.load(ds, isProtocol) < 0)
    			return -1;
    	}
		return 0;
    	
    }

	/**
	 * Empty when doc has no branch for this node, even if parent keys exist; otherwise doc's
	 * branch comes first, then each linked parent's branch.
	 */
	public List<Branch<Node>> findParentBranches()
	{ 
			
		List<Branch<Node>> branches = new ArrayList<Branch<Node>>();
		Branch<Node> branch = doc.findBranchOf(this);
		if(branch==null)
			return branches;
		branches.add(branch);  
		
		List<ForeignKey<Node>> fks = this.getParentKeys();
		for(ForeignKey<Node> k : fks){
			Node link = k.getObj();
			if(link==null)
				continue;
			branch = link.findBranchOf(this);
			if(branch==null)
				continue;
			branches.add(branch);
		}
		return branches;
	}
	
	public Map<String, Object> getWhereKeys() {
		
		return toDict(this.getKeys());
	}
	 
	/**
	 * Needs at least one primary-key column. An empty PrimaryKey in the first key column takes the
	 * generated id from result under the same name, and the keys are pushed to the child rows
	 * before the whole result is loaded.
	 */
	public int onInsert(Map<String, Object> result){
		if(result == null)
			return -1;
		//try set new id 
		Object k = getValue(this.getKeys()[0]);
		if(k instanceof PrimaryKey){
			PrimaryKey primaryKey = (PrimaryKey)k;
			if(primaryKey.getKey()==null){
				primaryKey.setKey(result.get(this.getKeys()[0]));
				setValueForChilds();
			}
		}
		loadBy(result, false);
		return 0;
	}
	
	/**
	 * For each branch, joins this node's key values and writes each one onto the branch's rows.
	 */
	void setValueForChilds(){
		for(Branch<Node> branch: _branches){
			Map<String, Object> keys = this.toDict(this.getKeys());
			branch.joinKeys(keys, true);
			for(String k :keys.keySet()){
				Object v = keys.get(k);
				branch.setValueForRows(v, k);
			}
		}
	}
    
    public void commit(IResponseContext cxt) {  
        doc.commit(cxt);
    }

	/**
	 * Each item is [name, key]; the branch is found by name plus "s", e.g. ["item", 12] removes
	 * row 12 from branch "items". Missing branches or rows are skipped; a JSON error stops the
	 * remaining items.
	 */
	public void removeNodes(JSONArray data, boolean isProtocol) {
    	try { 
			for(int i = 0; i< data.length(); i++){
				JSONArray item = data.getJSONArray(i);
				String name = item.getString(0);
				Branch<Node> branch = this._branchesMap.get(String.format("%ss", name));
				if(branch!=null){
					Node node = branch.find(item.get(1), false);
					if(node!=null)
						node.remove(isProtocol);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Type 1 also copies contents and adds a type-1 child fragment for every child row,
	 * recursively; other types carry only name and keys.
	 */
	public void fillFragment(Fragment fragment){
		fragment.name = this.getTableName();
		fragment.keys = this.getWhereKeys();
		if(1==fragment.type){
			fragment.contents = this.toDict();
			fragment.childs = new Fragments();
			for(Branch<Node> branch:_branches){
	    		for(Node node: branch){
	    			Fragment f = new Fragment(node, 1);
	    			node.fillFragment(f);
	    			fragment.childs.add(f);
	    		}
	    	}
		}
	}
	
	/**
	 * Searches depth-first through every branch.
	 */
	public boolean containsChild(Node child){
		for(Branch<Node>branch:_branches){
			if(branch.contains(child))
				return true;
			for(Node node:branch){
				if(node.containsChild(child))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * A key may end in >, >=, <, <= or != to compare instead of testing equality, e.g. {"age>=": 18}.
	 * A ".obj" suffix compares a ForeignKey's linked object. A null in dict matches only a null
	 * value. Values must be Comparable.
	 */
	public boolean match(Map<String, ?> dict){
		if(dict!=null){
			for(String k:dict.keySet()){
				// The part before the first dot is the column; isObj is set when the second part
				// is "obj".
				String[] tmp = k.split("\\.");
				String name = k;
				boolean isObj=false;
				if(tmp.length>1){
					name = tmp[0];
					isObj = tmp[1].equalsIgnoreCase("obj");
				}
				// Strips operator characters, so "age>=" reads column "age" while the suffix tests
				// below use the full key.
				String key = name.replace(">", "").replace("=", "").replace("<", "").replace("!", ""); 
				Object now = this.getValue(key);
				if(now instanceof Key){
					if(isObj)
						now = ((ForeignKey<Node>) now).getObj();
					else
						now = ((Key)now).getKey();
				}
				Object last = dict.get(k);
				if(last==null){
					if(now==null)
						continue;
					return false;
				}
				else{
					if(now==null)
						return false;
				} 
				// When either side is a Date, both are converted through
				// Api.datetime.dateFromString so they compare as dates.
				if(last instanceof Date || now instanceof Date ){
					now = Api.datetime.dateFromString(now, null);
					last = Api.datetime.dateFromString(last, null);
				}
				@SuppressWarnings("unchecked")
				Comparable<Object> nowD =(Comparable<Object>)now;
				if(k.endsWith(">")){
					if(nowD.compareTo(last)<=0)
						return false;
				}
				else if(k.endsWith(">=")){
					if(nowD.compareTo(last)<0)
						return false;
				}
				else if(k.endsWith("<")){
					if(nowD.compareTo(last)>=0)
						return false;					
				}
				else if(k.endsWith("<=")){
					if(nowD.compareTo(last)>0)
						return false;					
				}
				else if(k.endsWith("!=")){
					if(nowD.compareTo(last)==0)
						return false;
				}
				else if(nowD.compareTo(last)!=0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Applies the fragment's type as the commit status, with its contents as the changed data.
	 */
	public boolean commitFragment(Fragment f) {
		return this.committed(f.type, f.contents);
	} 
}
