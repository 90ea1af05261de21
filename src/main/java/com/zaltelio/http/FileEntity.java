package com.zaltelio.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A multipart/form-data body of text fields and files, in the order they were added. Files are
 * read from disk while the body is written.
 */
public class FileEntity extends Entity{
	private ArrayList<Part> parts=new ArrayList<Part>();
	private String boundary;
	public void addData(Part data){
		parts.add(data);
	}
	/**
	 * Picks a new boundary, puts the multipart Content-Type on the request and sets the exact byte
	 * length of the body.
	 */
	@Override
	public void init(HttpMethod request){
		// Each init picks a new boundary of 32 hex characters, so it is unlikely to appear in part
		// content.
		boundary="----BugFormBoundary"+UUID.randomUUID().toString().replace("-","");
		request.removeHeaders("Content-Type");
		request.addHeader("Content-Type","multipart/form-data; boundary="+boundary);
		// An unknown charset name throws here, before any byte is sent.
		Charset charset=Charset.forName(request.getCharset());
		// This sum must match writeData byte for byte, since it becomes Content-Length.
		long length=getEnd().length;
		for(Part part:parts){
			// The 2 counts the CRLF written after each part's data.
			length+=getHead(part,charset).length+part.getLength(charset)+2;
		}
		setLength(length);
	}
	@Override
	public void writeData(OutputStream stream) throws IOException{
		// This must be the charset init measured with, or the body length will not match.
		Charset charset=Charset.forName(getMethod().getCharset());
		for(Part part:parts){
			stream.write(getHead(part,charset));
			part.writeData(stream,charset);
			stream.write("\r\n".getBytes());
		}
		stream.write(getEnd());
	}
	private byte[] getHead(Part part,Charset charset){
		return ("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+part.name+"\""+part.getHead()+"\r\n\r\n").getBytes(charset);
	}
	private byte[] getEnd(){
		return ("--"+boundary+"--\r\n").getBytes();
	}
	/**
	 * One part of the body under a form field name.
	 */
	public static abstract class Part{
		/**
		 * The package-private constructor keeps subclasses to this package.
		 */
		private String name;
		Part(String name){
			this.name=name;
		}
		/**
		 * What follows the field name in the part's header.
		 */
		abstract String getHead();
		abstract long getLength(Charset charset);
		abstract void writeData(OutputStream stream,Charset charset) throws IOException;
	}
	public static class StringData extends Part{
		private String value;
		public StringData(String name,String value){
			super(name);
			this.value=value;
		}
		String getHead(){
			return "";
		}
		long getLength(Charset charset){
			// The length is counted in bytes of the charset, e.g. "é" is 2 bytes in UTF-8.
			return value.getBytes(charset).length;
		}
		void writeData(OutputStream stream,Charset charset) throws IOException{
			stream.write(value.getBytes(charset));
		}
	}
	public static class FileData extends Part{
		private File file;
		private String filename;
		private String contentType;
		public FileData(File file,String formname,String filename,String contentType){
			super(formname);
			this.file=file;
			this.filename=filename;
			this.contentType=contentType;
		}
		String getHead(){
			return "; filename=\""+filename+"\"\r\nContent-Type: "+contentType;
		}
		long getLength(Charset charset){
			// The file must keep this size until the body is written, as Content-Length is fixed
			// from it at init.
			return file.length();
		}
		void writeData(OutputStream stream,Charset charset) throws IOException{
			// The file is opened only while writing, and it is closed even when a write fails.
			InputStream input=new FileInputStream(file);
			try{
				byte[] buffer=new byte[8192];
				int n;
				while((n=input.read(buffer))!=-1){
					stream.write(buffer,0,n);
				}
			}finally{
				input.close();
			}
		}
	}
}
