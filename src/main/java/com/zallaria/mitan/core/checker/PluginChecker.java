/*
 * Reads and writes an encrypted signature record for a downloaded file, made of four text lines:
 * update time, version, file name and CRC32. On disk the record is 4 checksum bytes of the
 * plaintext, which are repeated to form the 8-byte DES key, followed by the ciphertext. Writing
 * first checks the data file's CRC32 against the record, and reading checks it again after
 * decryption, so a record comes back only while its file still matches. Dotted version strings are
 * also packed into comparable longs.
 */
package com.zallaria.mitan.core.checker;

import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.MyyCrc32;
import com.zallaria.mitan.util.MyyDES;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class PluginChecker {

	/**
	 * String.split takes a regular expression, so the dot is escaped; a bare "." would match every
	 * character.
	 */
	private final static String DOT = "\\.";


	/**
	 * Returns null when the sign file is missing, when decryption or parsing throws, or when the
	 * named file's CRC32 differs from the record.
	 */
	public static PluginSignItem readPluginSign(String wpath, String signName) {
		PluginSignItem item = null;
		try { 
			String signfn = wpath + File.separator + signName;
			File file = new File(signfn);
			if (!file.exists()) return null;
			
			byte[] signbuf = null;
			int bufsize = (int)file.length();
			signbuf	= new byte[bufsize];
			FileInputStream fis = new FileInputStream(file);
			fis.read(signbuf);
			fis.close();    
			
			// 前4字节为校验码，重复两次作为8字节密钥
			byte[] crcbuf = new byte[8];
			// Rebuilds the key the way writePuginSign made it: header bytes A B C D become key A B
			// C D A B C D. A file shorter than 4 bytes gives a negative array size, which is
			// caught as an exception.
			System.arraycopy(signbuf, 0, crcbuf, 0, 4);
			System.arraycopy(signbuf, 0, crcbuf, 4, 4);
			byte[] signbuf2 = new byte[bufsize-4];
			System.arraycopy(signbuf, 4, signbuf2, 0, signbuf2.length);
			signbuf = MyyDES.decryptDES(signbuf2, crcbuf);
			
			// 打包原始数据
			ByteArrayInputStream bin = new ByteArrayInputStream(signbuf);   
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(bin));
			// 依次读取数据
			String updatetime = bufReader.readLine();
			String version = bufReader.readLine();
			String filename = bufReader.readLine();
			String crc32 = bufReader.readLine();
			bufReader.close();
			item = new PluginSignItem();
			item.setUpdatetime(Long.parseLong(updatetime));
			item.setVersion(version);
			item.setName(filename);
			item.setCrc32(Long.parseLong(crc32));
			
			// 检查文件是否完整
			String fn = wpath + File.separator + filename;
			long crctmpfile = MyyCrc32.sysCrcCalcFile(fn);
			if (item.getCrc32()!=crctmpfile) {
				return null;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}

		return item;
	}

	/**
	 * Writes the record first and returns false without renaming if that fails; the file named
	 * filename is then renamed to the name stored in item, in the same directory.
	 */
	public static boolean writePuginSignAndRename(String wpath, String signName, String filename, PluginSignItem item) {
		try {
			if (!writePuginSign(wpath, signName, filename, item)) return false;
			String tofn = wpath + File.separator + item.getName();
			String fromfn = wpath + File.separator + filename;
			File tofile = new File(tofn);
			File fromfile = new File(fromfn);
			fromfile.renameTo(tofile);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	public static boolean writePuginSign(String wpath, String signName, String filename, PluginSignItem item) {
		try {
			long crc32 = MyyCrc32.sysCrcCalcFile(wpath + File.separator + filename);
			// A record is written only for data it describes, so a CRC32 mismatch returns false
			// before anything is written.
			if (item.getCrc32() != crc32) return false;
			
			// 打包原始数据
			ByteArrayOutputStream bout = new ByteArrayOutputStream();   
			BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(bout));  
			// 依次写入数据
			bufWriter.write(String.valueOf(item.getUpdatetime()));
			bufWriter.newLine();
			bufWriter.write(item.getVersion());
			bufWriter.newLine();
			bufWriter.write(item.getName());
			bufWriter.newLine();
			bufWriter.write(String.valueOf(item.getCrc32()));
			bufWriter.newLine();
			bufWriter.flush();
			// 获取原始数据
			byte[] orignbuf = bout.toByteArray();
			// 获取校验码
			byte[] crcbuf	= MyyCrc32.sysIntToByteArray(MyyCrc32.sysCrcCalc(orignbuf));
			// 密钥是8个字节
			byte[] desbuf	= new byte[8];
			System.arraycopy(crcbuf, 0, desbuf, 0, 4);
			System.arraycopy(crcbuf, 0, desbuf, 4, 4);
			// 加密数据
			byte[] encbuf = MyyDES.encryptDES(orignbuf, desbuf);
			// 重置备用
			bout.reset();
			bout.write(crcbuf);
			bout.write(encbuf);
			byte[] retbuf = bout.toByteArray();
			bufWriter.close();
			
			// 保存文件
			File tmpfile = new File(wpath + File.separator + signName);
			// Any older record is deleted before the new bytes are written.
			if (tmpfile.exists()) tmpfile.delete();
			FileOutputStream ofs = new FileOutputStream(tmpfile);  
			ofs.write(retbuf);
			ofs.flush();
			ofs.close();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Packs "major.minor.patch" as major*10000000 + minor*10000 + patch, e.g. "1.2.3" gives
	 * 10020003. Results order correctly only while minor < 1000 and patch < 10000. Any part count
	 * other than three gives 0, and a non-numeric part throws NumberFormatException.
	 */
	public static long getlongByVersion(String version) {
		LogUtils.log("getlongByVersion version:"+version+",DOT="+DOT);
		String[] map = version.split(DOT);
		LogUtils.log("getlongByVersion map.length:"+map.length);
		for(int i=0;i<map.length;i++){
			LogUtils.log("map["+i+"]="+map[i]);
		}
		if(map.length==3){
			long value = 0;
			value = value+ Long.valueOf(map[0])*10000000; 
			value = value+ Long.valueOf(map[1])*10000;
			value = value+ Long.valueOf(map[2]);
			return value;
		}
		return 0;
	}
}
