/*
 * Static helpers for files and folders: rename within the same folder, move and recursive copy
 * into another folder, recursive delete, and total size with a text form. Rename and move both go
 * through File.renameTo, and copy writes bytes through the private writeFile, so each returns the
 * new File on success and null on failure. getSize passes getFileSize's byte total to getsize for
 * formatting.
 */
package com.zaltelio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils
{
	//重命名
	public static File reName(final File file,final String name){
		if(!file.exists()){
			return null;
		}
		// The new name is resolved against the file's own parent, so "b.txt" for /d/a.txt gives
		// /d/b.txt; null means the source is missing or renameTo refused.
		File to = new File(file.getParentFile(), name);
		if(file.renameTo(to)){
			return to;
		}
		return null;
	}
	//移动文件
	public static File moveFile(final File file,final File dir){
		// Both the source and the target folder must already exist; the file keeps its name inside
		// dir.
		if(!file.exists() || !dir.exists()){
			return null;
		}
		File to = new File(dir, file.getName());
		if(file.renameTo(to)){
			return to;
		}
		return null;
	}
	//递归复制文件或文件夹
	public static File copyFile(final File file,final File dir){
		if(!file.exists() || !dir.exists()){
			return null;
		}
		// A file or folder copied into the folder it stands in would be written over itself.
		if(new File(dir, file.getName()).getAbsoluteFile().equals(file.getAbsoluteFile())){
			return null;
		}
		// Folders are rebuilt as dir/name and their children are copied into it depth-first; the
		// first child that fails aborts the copy with null, and whatever was already written stays
		// in place.
		if(!file.isFile()){
			File todir = new File(dir, file.getName());
			todir.mkdirs();
			File[] fa = file.listFiles();
			for(int i=0;i<fa.length;i++){
				if(copyFile(fa[i], todir) == null){
					return null;
				}
			}
		}else if(!writeFile(file, dir)){
			return null;
		}
		// Success is judged only by the target existing afterwards.
		File to = new File(dir, file.getName());
		if(to.exists()){
			return to;
		}
		return null;
	}
	private static boolean writeFile(final File file,final File dir){
		FileInputStream fileinputstream = null;
		FileOutputStream fileoutputstream = null;
		try{
			fileinputstream = new FileInputStream(file);
			File to = new File(dir, file.getName());
			fileoutputstream = new FileOutputStream(to);
			// Copies in 1 MiB chunks; read returns how many bytes it filled, and -1 at end of file
			// ends the loop.
			byte[] bt = new byte[1048576];
			while(true){
				int i = fileinputstream.read(bt);
				if(i != -1){
					fileoutputstream.write(bt, 0, i);
					fileoutputstream.flush();
				}else{
					break;
				}
			}
			return true;
		}
        catch(Throwable throwable)
        {
        	// Any error while opening, reading or writing reports false, and a partly written
        	// target file may remain.
        	return false;
        }
        finally{
			// The output is closed before the input; errors from closing are ignored.
			try{
				if(fileoutputstream != null){
					fileoutputstream.close();
				}
				if(fileinputstream != null){
					fileinputstream.close();
				}
			}catch(Throwable thw){
				
			}
		}
	}

	//递归删除文件
	public static boolean deleteFile(final File file){
		if(!file.exists()){
			return false;
		}
		// A plain file or an empty folder is deleted directly; otherwise its children go first,
		// and the folder itself is deleted in the isDirectory step below, which also sweeps any
		// children still left.
		if(file.isFile() || file.listFiles().length == 0){
			file.delete();
		}else{
			File[] fa = file.listFiles();
			for(int i=0;i<fa.length;i++){
				deleteFile(fa[i]);
			}
		}
		if(file.isDirectory()){
			File[] fa = file.listFiles();
			for(int i=0;i<fa.length;i++){
				deleteFile(fa[i]);
			}
			file.delete();
		}
		// The result reports whether the path is gone, not whether each delete call succeeded.
		return !file.exists();
	}
	//格式化文件大小
	public static String getSize(File file){
		return getsize(getFileSize(file));
	}
	//获取文件大小
	public static long getFileSize(File file){
		// A folder's size is the sum of all files beneath it, found recursively; folders
		// themselves add nothing.
		if(file.isFile()){
			return file.length();
		}
		long size = 0;
		File[] fa = file.listFiles();
		for(int i=0;i<fa.length;i++){
			size = size + getFileSize(fa[i]);
		}
		return size;
	}
	private static String getsize(long l){
		// A negative count formats as "0B".
		if(l < 0){
			return "0B";
		}
		try {
			// Splits l into whole GB and the remaining MB, KB and bytes; e.g. 1536 gives g=0, m=0,
			// k=1, b=512.
			long g = l / (1024 * 1024 * 1024);
			long m = l % (1024 * 1024 * 1024) / (1024 * 1024);
			long k = l % (1024 * 1024) / 1024;
			long b = l % 1024;
			String tmpstr = "";
			if(g > 0){
				// Gives two truncated digits of the next smaller unit. Example: 1610612736 bytes
				// gives g=1 and m=512, so 512/1024*100=50 and the output is "1.50GB". If m=5, 0.48
				// truncates to 0 and pads to "00"; so does m=10, whose 0.97 also truncates to 0.
				tmpstr = (int)(m / 1024.0f * 100) + "";
				if(tmpstr.length() < 2){
					while(tmpstr.length() < 2){
						tmpstr = "0" + tmpstr;
					}
				}else{
					tmpstr = tmpstr.substring(0, 2);
				}
				// The fraction is dropped when the smaller unit is zero, so exactly 2147483648
				// bytes prints "2GB".
				tmpstr = g + (m == 0 ? "" : "." + tmpstr) + "GB";
			}else if(m > 0){
				tmpstr = (int)(k / 1024.0f * 100) + "";
				if(tmpstr.length() < 2){
					while(tmpstr.length() < 2){
						tmpstr = "0" + tmpstr;
					}
				}else{
					tmpstr = tmpstr.substring(0, 2);
				}
				tmpstr = m + (k == 0 ? "" : "." + tmpstr) + "MB";
			}else if(k > 0){
				// b=512 gives 50, so 1536 bytes prints "1.50KB"; below 1 KB only whole bytes such
				// as "700B" are printed.
				tmpstr = (int)(b / 1024.0f * 100) + "";
				if(tmpstr.length() < 2){
					while(tmpstr.length() < 2){
						tmpstr = "0" + tmpstr;
					}
				}else{
					tmpstr = tmpstr.substring(0, 2);
				}
				tmpstr = k + (b == 0 ? "" : "." + tmpstr) + "KB";
			}else{
				tmpstr = b + "B";
			}
			return tmpstr;
		} catch (Exception e) {
			return e.toString();
		}
	}
}
