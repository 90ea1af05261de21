package com.zaltelio.http;

/**
 * One name=value cookie, with no attributes.
 */
public class Cookie{
	private String name;
	private String value;
	public Cookie(String name,String value){
		this.name=name;
		this.value=value;
	}
	public String getName(){
		return name;
	}
	public String getValue(){
		return value;
	}
	/**
	 * The cookie as it stands in a Cookie header: "name=value;".
	 */
	public String getCookie(){
		// The trailing ";" lets cookies be joined as they are, e.g. "a=1;b=2;".
		return name+"="+value+";";
	}
}
