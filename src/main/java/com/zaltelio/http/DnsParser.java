/*
 * Looks up one or all addresses of a host name, giving up after a timeout.
 */
package com.zaltelio.http;

import java.net.InetAddress;

public interface DnsParser
{
	public InetAddress getByName(String host,int timeout) throws Throwable;
	public InetAddress[] getAllByName(String host,int timeout) throws Throwable;

}
