package com.zaltelio.http;

/**
 * One header line, name and value as they were sent or received.
 */
public class Header{
	private String name;
	private String value;
	/**
	 * The name keeps its case; removeHeaders compares names case-insensitively.
	 */
	public Header(String name,String value){
		this.name=name;
		this.value=value;
	}
	public String getName(){
		return name;
	}
	public String getValue(){
		return value;
	}
}
