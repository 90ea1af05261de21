/*
 * Resolves host names with the platform's InetAddress lookup on a separate Parser thread, so a
 * caller can stop waiting after a timeout; getDefault lazily creates one shared instance.
 */
package com.zaltelio.http;

import java.net.InetAddress;

public class DefaultDnsParser implements DnsParser
{
	private static DefaultDnsParser mdefault;
	public static DefaultDnsParser getDefault()
	{
		if(mdefault==null)
		{
			mdefault=new DefaultDnsParser();
		}
		return mdefault;
	} 
	DefaultDnsParser()
	{
		
	}
	/**
	 * Waits up to timeout milliseconds, or without limit for 0 as Thread.join does; an unfinished
	 * lookup keeps its thread running while a timeout RuntimeException is thrown, and a lookup
	 * error is rethrown as is.
	 */
	public InetAddress getByName(String host, int timeout) throws Throwable
	{
		Parser parser=new Parser(host);
		parser.start();
		parser.join(timeout);
		InetAddress address=null;
		if (parser.address==null)
		{
			address=null;
		}
		else
		{
			// The first address in the resolver's order.
			address=parser.address[0];
		}
		if(address==null)
		{
			if(parser.error!=null)
			{
				throw parser.error;
			}
			else
			{
				throw new RuntimeException("NDS Parsing Timeout");
			}
		}
		return address;
	}
	public InetAddress[] getAllByName(String host, int timeout) throws Throwable
	{
		Parser parser=new Parser(host);
		parser.start();
		parser.join(timeout);
		InetAddress[] address=null;
		if (parser.address==null)
		{
			address=null;
		}
		else
		{
			address=parser.address;
		}
		if(address==null)
		{
			if(parser.error!=null)
			{
				throw parser.error;
			}
			else
			{
				throw new RuntimeException("NDS Parsing Timeout");
			}
		}
		return address;
	}
	private static final class Parser extends Thread
	{
		private String host;
		private InetAddress[] address;
		private Throwable error;
		protected Parser(String host){
			this.host=host;
		}
		@Override
		public void run()
		{
			super.run();
			try
			{
				address=InetAddress.getAllByName(host);
			}
			catch (Throwable e)
			{
				error=e;
			}
		}
	}
}
