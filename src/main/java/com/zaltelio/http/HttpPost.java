/*
 * Builds a POST request for a URL; its body comes from setEntity.
 */
package com.zaltelio.http;

public class HttpPost extends HttpMethod{
	public HttpPost(String url){
		super("POST",url);
	}
}
