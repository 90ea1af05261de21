package com.zaltelio.getpost;

import com.zaltelio.http.FileEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The multipart body of an upload, telling the listener its progress.
 */
public class BugFileEntity extends FileEntity{
	private ProgressListener listener;
	public BugFileEntity(ProgressListener listener){
		this.listener=listener;
	}
	@Override
	public void writeData(OutputStream stream) throws IOException{
		// Every byte the multipart body writes, part headers included, counts toward the length
		// set at init.
		super.writeData(new ProgressOutputStream(stream,getLength(),listener));
	}
}
