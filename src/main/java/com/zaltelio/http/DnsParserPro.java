/*
 * Resolves host names by sending its own DNS query over UDP to a fixed server address and reading
 * IPv4 addresses from the A records of the reply. Each lookup runs on a Parser thread; getByName
 * and getAllByName wait for it up to the timeout. Failures inside the query, a socket timeout
 * included, are swallowed, so an unreachable server, an unknown name and a reply without A records
 * all surface as the same timeout exception. Three static instances are preset to fixed server
 * addresses on port 53.
 */
package com.zaltelio.http;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;

public class DnsParserPro implements DnsParser
{
	public static DnsParserPro dns_8_8_8_8=new DnsParserPro("8.8.8.8", 53);
	public static DnsParserPro dns_114_114_114_114=new DnsParserPro("114.114.114.114", 53);
	public static DnsParserPro dns_119_29_29_29=new DnsParserPro("119.29.29.29", 53);
	private InetSocketAddress address;
	public DnsParserPro(String ip,int port)
	{
		address=new InetSocketAddress(ip,port);
	}
	private InetAddress[] parser(String host,int timeout)
	{
		ArrayList<InetAddress> result=new ArrayList<InetAddress>();
		DatagramSocket socket=null;
		try
		{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// A random transaction ID; only a reply from the server with the same ID is read.
			byte[] id=new byte[2];
			new SecureRandom().nextBytes(id);
			baos.write(id);
			baos.write(0x01);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x01);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x01);
			// Each dot-separated part is written as its byte length followed by its bytes: a.bc
			// gives 1, a, 2, b, c.
			String[] hosts=host.split("\\.");
			for(int i=0;i<hosts.length;i++)
			{
				byte[] bytes=hosts[i].getBytes();
				baos.write(bytes.length);
				baos.write(bytes);
			}
			// A zero byte ends the name; the bytes after it are the same for every query.
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x01);
			baos.write(0x00);
			baos.write(0x01);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x29);
			baos.write(0x04);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.write(0x00);
			baos.close();
			byte[] data=baos.toByteArray();
			socket=new DatagramSocket();
			// Connecting makes the socket accept datagrams from that server only.
			socket.connect(address);
			// Applies to each receive, so every datagram with a wrong ID restarts the wait.
			socket.setSoTimeout(timeout);
			socket.send(new DatagramPacket(data, data.length, address));
			// A reply longer than 1024 bytes is cut to the buffer.
			byte[] temp=new byte[1024];
			DatagramPacket packet=new DatagramPacket(temp, temp.length);
			do
			{
				socket.receive(packet);
			}
			while(temp[0]!=id[0]||temp[1]!=id[1]);
			// The question is skipped, then each answer record is read: a name (labels, or a
			// 2-byte pointer), TYPE, CLASS, TTL, RDLENGTH and RDATA. Only a TYPE A, CLASS IN record
			// with 4 bytes of RDATA gives an address; a CNAME or any other record is stepped over.
			int count=(temp[6]&0x00FF)<<8|(temp[7]&0x00FF);
			int i=12;
			// The pass with n = -1 steps over the single question before the answers.
			for(int n=-1;n<count&&i<packet.getLength();n++)
			{
				while(temp[i]!=0&&(temp[i]&0xC0)!=0xC0)
				{
					i+=(temp[i]&0x00FF)+1;
				}
				// A zero terminator takes 1 byte; a compression pointer takes 2 and ends the name.
				i+=temp[i]==0?1:2;
				if(n<0)
				{
					i+=4;
					continue;
				}
				int type=(temp[i]&0x00FF)<<8|(temp[i+1]&0x00FF);
				int clazz=(temp[i+2]&0x00FF)<<8|(temp[i+3]&0x00FF);
				// RDLENGTH sits after TYPE, CLASS and the 4-byte TTL.
				int length=(temp[i+8]&0x00FF)<<8|(temp[i+9]&0x00FF);
				i+=10;
				if(type==1&&clazz==1&&length==4&&i+4<=packet.getLength())
				{
					StringBuilder sb=new StringBuilder();
					for(int j=i;j<i+4;j++)
					{
						if(sb.length()>0)
						{
							sb.append(".");
						}
						// Masking makes each byte unsigned, so 0xC0 prints as 192.
						sb.append(temp[j]&0x00FF);
					}
					result.add(InetAddress.getByName(sb.toString()));
				}
				i+=length;
			}
		}
		catch (Throwable e)
		{
		}
		finally
		{
			try
			{
				if(socket!=null)
				{
					socket.close();
				}
			}
			catch(Throwable e){}
		}
		return result.toArray(new InetAddress[result.size()]);
	}
	public InetAddress getByName(String host, int timeout) throws Throwable
	{
		Parser parser=new Parser(host,timeout);
		parser.start();
		parser.join(timeout);
		InetAddress address=null;
		if (parser.address==null)
		{
			address=null;
		}
		else
		{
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
		Parser parser=new Parser(host,timeout);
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
	private final class Parser extends Thread
	{
		private String host;
		private int timeout;
		private InetAddress[] address;
		private Throwable error;
		protected Parser(String host,int timeout){
			this.host=host;
			this.timeout=timeout;
		}
		@Override
		public void run()
		{
			super.run();
			try
			{
				InetAddress[] ips=DnsParserPro.this.parser(host, timeout);
				// An empty result leaves address null, which the callers report as a timeout.
				if(ips.length>0)
				{
					address=ips;
				}
			}
			catch (Throwable e)
			{
				error=e;
			}
		}
	}
}
