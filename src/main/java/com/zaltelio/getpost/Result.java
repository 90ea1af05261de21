package com.zaltelio.getpost;

import com.zaltelio.http.HttpMethod;
import com.zaltelio.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * What a BugHttpClient request gave: the reply, or for a failed request the error text. The body
 * is read once, on first use, and kept.
 */
public class Result{
	private BugHttpClient client;
	private HttpMethod method;
	private Response response;
	private byte[] data;
	public Result(BugHttpClient client,HttpMethod method,Response response){
		this.client=client;
		this.method=method;
		this.response=response;
	}
	/**
	 * A failed request; method may be null.
	 */
	public Result(BugHttpClient client,HttpMethod method,byte[] data){
		this.client=client;
		this.method=method;
		this.data=data;
	}
	/**
	 * The whole body. Reading it to the end lets a kept-alive socket go back to the pool; a read
	 * that fails keeps what came before it.
	 */
	public byte[] getByteArray(){
		// The lock stops two threads from both reading the same stream.
		synchronized(this){
			if(data==null){
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				// A reply with no body stream gives an empty array.
				InputStream input=response.getInput();
				if(input!=null){
					try{
						byte[] buffer=new byte[8192];
						int n;
						while((n=input.read(buffer))!=-1){
							baos.write(buffer,0,n);
						}
						// Any failure is swallowed, and data still gets what was read.
						input.close();
					}catch(Throwable e){
					}
				}
				// data is set even after a failed read, so later calls do not read again.
				data=baos.toByteArray();
			}
			return data;
		}
	}
	/**
	 * The Location header made absolute against the request URL; "" when there is none or the
	 * request failed.
	 */
	public String getLocation(){
		if(response==null){
			return "";
		}
		String location=response.getHeader("Location");
		if(location.isEmpty()){
			return "";
		}
		try{
			return new URL(new URL(method.getUrl()),location).toString();
		}catch(Throwable e){
			// A Location that cannot be parsed is returned as it came.
			return location;
		}
	}
	/**
	 * The body as text in the request's charset (an error text, status 0, in the platform's),
	 * then through UnicodeToString and HtmlDecoder when the client has them switched on.
	 */
	@Override
	public String toString(){
		String text;
		try{
			// Status 0 marks a failed request whose data is error text.
			text=response==null||response.getStatusCode()==0?new String(getByteArray()):new String(getByteArray(),method.getCharset());
		}catch(Throwable e){
			// An unknown charset falls back to the platform default.
			text=new String(getByteArray());
		}
		if(client.isAutoUnicodeToString()){
			// Unicode escapes are turned into text before HTML entities are decoded.
			text=BugHttpClient.UnicodeToString(text);
		}
		if(client.isAutoHtmlDecoder()){
			text=BugHttpClient.HtmlDecoder(text);
		}
		return text;
	}
}
