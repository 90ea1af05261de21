package com.zaltelio.http;

/**
 * Protocol versions; toString gives the text of the status and request lines.
 */
public enum HttpVersion{
	HTTP_1_1("HTTP/1.1");
	private String text;
	HttpVersion(String text){
		this.text=text;
	}
	@Override
	public String toString(){
		// The text goes into the request line as it is, e.g. "GET / HTTP/1.1".
		return text;
	}
}
