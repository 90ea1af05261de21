/*
 * Builds a URL-encoded form body from key/value pairs collected by put; init renders and encodes
 * the bytes once and sets the form Content-Type, and writeData sends those bytes.
 */
package com.zaltelio.getpost;

import com.zaltelio.http.BugData;
import com.zaltelio.http.Entity;
import com.zaltelio.http.HttpMethod;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An application/x-www-form-urlencoded body, "k=v&k2=v2", each value encoded in the request's
 * charset.
 */
public class BugStringEntity extends Entity{
	private BugData<String,String> data=new BugData<String,String>();
	private byte[] bytes;
	private ProgressListener listener;
	public BugStringEntity(ProgressListener listener){
		this.listener=listener;
	}
	public void put(String key,String value){
		// A repeated key replaces its earlier value but keeps its first position.
		data.put(key,value);
	}
	@Override
	public void init(HttpMethod request){
		try{
			StringBuilder builder=new StringBuilder();
			for(int i=0;i<data.size();i++){
				BugData.data<String,String> entry=data.get(i);
				// Only values are percent-encoded and keys go in as given; with UTF-8 the value "a
				// b&c" becomes "a+b%26c".
				builder.append(i==0?"":"&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(),request.getCharset()));
			}
			bytes=builder.toString().getBytes(request.getCharset());
		}catch(UnsupportedEncodingException e){
			throw new IllegalArgumentException(e);
		}
		setLength(bytes.length);
		// Removing first leaves exactly one Content-Type header on the request.
		request.removeHeaders("Content-Type");
		request.addHeader("Content-Type","application/x-www-form-urlencoded");
	}
	@Override
	public void writeData(OutputStream stream) throws IOException{
		new ProgressOutputStream(stream,getLength(),listener).write(bytes);
	}
}
