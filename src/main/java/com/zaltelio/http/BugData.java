package com.zaltelio.http;

import java.util.ArrayList;

/**
 * Ordered list of key/value entries. put gives an existing key its new value in place, so every
 * key stands once and keeps the position of its first put.
 */
public class BugData<A,B>{
	private ArrayList<data<A,B>> mList=new ArrayList<data<A,B>>();
	public void put(A key,B value){
		// The lookup is a linear scan, so each put is O(n) in the number of keys.
		data<A,B> entry=get(key);
		if(entry!=null){
			// Only the value changes, so the entry keeps its position.
			entry.value=value;
		}else{
			mList.add(new data<A,B>(key,value));
		}
	}
	/**
	 * An index out of range throws IndexOutOfBoundsException.
	 */
	public data<A,B> get(int index){
		return mList.get(index);
	}
	/**
	 * The entry of key, or null when there is none.
	 */
	public data<A,B> get(A key){
		for(data<A,B> entry:mList){
			// A null key is allowed and matches only a null key.
			if(key==null?entry.key==null:key.equals(entry.key)){
				return entry;
			}
		}
		return null;
	}
	public boolean containsKey(A key){
		return get(key)!=null;
	}
	public int size(){
		return mList.size();
	}
	public void clear(){
		mList.clear();
	}
	/**
	 * Puts every entry of other, in its order.
	 */
	public void addAll(BugData<A,B> other){
		for(data<A,B> entry:other.mList){
			// Keys already present get other's value in place; new keys are added at the end.
			put(entry.key,entry.value);
		}
	}
	public static class data<A,B>{
		private A key;
		private B value;
		public data(A key,B value){
			this.key=key;
			this.value=value;
		}
		public A getKey(){
			return key;
		}
		public B getValue(){
			return value;
		}
	}
}
