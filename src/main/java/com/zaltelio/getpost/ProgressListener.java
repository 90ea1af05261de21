package com.zaltelio.getpost;

/**
 * Told how much of a request body has been written: current bytes of total.
 */
public interface ProgressListener{
	/**
	 * Called after each written piece; current grows up to total, the entity's length.
	 */
	public void onProgress(long current,long total);
}
