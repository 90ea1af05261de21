/*
 * Base for a request body sent after the headers: execute calls setMethod, then init, where
 * setLength must be called, then sends getLength as Content-Length and has writeData stream the
 * bytes.
 */
package com.zaltelio.http;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Entity
{
	private long length=0L;
	private HttpMethod method;
	public abstract void init(HttpMethod request);
	public long getLength()
	{
		return length;
	}
	public void setLength(long length)
	{
		this.length=length;
	}
	public byte[] getData(){
		return new byte[]{};
	}
	public void setMethod(HttpMethod method)
	{
		this.method=method;
	}
	public HttpMethod getMethod()
	{
		return method;
	}
	public abstract void writeData(OutputStream stream) throws IOException;
	@Override
	public boolean equals(Object p1)
	{
		return p1==this;
	}
	
}
