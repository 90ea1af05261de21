/*
 * Holds one parsed HTTP response: the status line parts, the header list, the body stream and the
 * socket the response came from. Cookie and header lookups scan the header list given to the
 * constructor. closed and isClosed act on the socket so the caller can release the connection
 * after reading the body.
 */
package com.zaltelio.http;

import com.zaltelio.getpost.BugHttpClient;
import com.zaltelio.getpost.MyList;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;

public class Response{
	private Socket mSocket;
	private String version;
	private int statusCode;
	private String prompt;
	private ArrayList<Header> mHeaders;
	private InputStream input;
	
	public Response(Socket socket,String version,int statusCode,String prompt,ArrayList<Header> headers,InputStream input){
		mSocket=socket;
		this.version=version;
		this.statusCode=statusCode;
		this.prompt=prompt;
		mHeaders=headers;
		this.input=input;
	}
	public String getVersion() {
		return version;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public String getPrompt() {
		return prompt;
	}
	public InputStream getInput() {
		return input;
	}
	
	/**
	 * Joins each cookie's getCookie text with single spaces, then drops one trailing semicolon.
	 */
	public String getCookie(){
		String d="";
		for (Cookie cookie:getCookies()) {
			d+=(d.equals("") ? "" : " ")+cookie.getCookie();
		}
		return d.trim().replaceAll(";$", "");
	}
	/**
	 * When several Set-Cookie headers carry the same name, the last one wins.
	 */
	public String getCookie(String name){
		String d="";
		for (Cookie cookie:getCookies()) {
			if (cookie.getName().equals(name)) {
				d=cookie.getValue();
			}
		}
		return d.trim().replaceAll(";$", "");
	}
	public Cookie[] getCookies(){
		ArrayList<Cookie> cookies=new ArrayList<Cookie>();
		for (Header h:getHeaders()) {
			if (h.getName().toLowerCase().equals("set-cookie")) {
				// Only the first name=value pair of each header is kept, and attributes are
				// dropped. For example, "sid=abc; Path=/" gives name "sid" and value "abc". A
				// header whose pair holds a space, or has an empty value as in "sid=;", adds no
				// cookie.
				MyList<MyList<String>> ls=BugHttpClient.regex(h.getValue(), "^([^; ]+?)=([^; ]+?)(?:;|$)", true);
				if (ls.size()>0) {
					MyList<String> g=ls.get(0);
					String name=g.get(0);
					String value=g.get(1);
					cookies.add(new Cookie(name, value));
				}
			}
		}
		return cookies.toArray(new Cookie[cookies.size()]);
	}
	public String getHeader(String name){
		try {
			for (Header h:getHeaders()) {
				if (h.getName().equalsIgnoreCase(name)) {
					return h.getValue();
				}
			}
		} catch (Throwable e) {
		}
		return "";
	}
	public Header[] getHeaders(){
		// Copies into a new array, so changing the returned array leaves mHeaders untouched,
		// though the Header objects are shared.
		Header[] keys=new Header[mHeaders.size()];
		int i=0;
		while (i<mHeaders.size()) {
			keys[i]=mHeaders.get(i);
			i++;
		}
		return keys;
	}
	/**
	 * Counts matches first to size the array exactly, then fills it in a second pass. A null name
	 * throws.
	 */
	public Header[] getHeaders(String name){
		int i=0;
		for (Header h:mHeaders) {
			if (name.equalsIgnoreCase(h.getName())) {
				i++;
			}
		}
		Header[] res=new Header[i];
		i=0;
		for (Header h:mHeaders) {
			if (name.equalsIgnoreCase(h.getName())) {
				res[i++]=h;
			}
		}
		return res;
	}
	public void closed() throws IOException{
		if (mSocket!=null&&!mSocket.isClosed()) {
			mSocket.close();
		}
	}
	public boolean isClosed(){
		// A response with no socket counts as closed.
		if (mSocket==null) {
			return true;
		}
		return mSocket.isClosed();
	}
}
