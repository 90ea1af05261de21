/*
 * Builds a GET request for a URL, which HttpMethod's constructor parses.
 */
package com.zaltelio.http;

public class HttpGet extends HttpMethod{
	public HttpGet(String url){
		super("GET",url);
	}
}
