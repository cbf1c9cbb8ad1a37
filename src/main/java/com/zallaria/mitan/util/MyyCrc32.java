/*
 * Computes CRC-32 checksums of a byte array or a file's contents, and packs a checksum into four
 * big-endian bytes. The file variant reads in 8 KB chunks and returns -1 on any failure; a real
 * CRC-32 lies between 0 and 2^32-1, so -1 cannot be mistaken for one.
 */
package com.zallaria.mitan.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

public class MyyCrc32 {

    public static long sysCrcCalc(byte[] data) {
        CRC32 crc32 = new CRC32();
        // A null array throws NullPointerException here, and nothing catches it.
        crc32.update(data);
        return crc32.getValue();
    }

    // 文件读取失败时返回-1
    public static long sysCrcCalcFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            CRC32 crc32 = new CRC32();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                crc32.update(buf, 0, len);
            }
            return crc32.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 取低32位，大端4字节
    public static byte[] sysIntToByteArray(long value) {
        byte[] ret = new byte[4];
        // For example, 0xCBF43926 gives the bytes CB F4 39 26; any bits above the low 32 are
        // dropped.
        ret[0] = (byte) ((value >> 24) & 0xFF);
        ret[1] = (byte) ((value >> 16) & 0xFF);
        ret[2] = (byte) ((value >> 8) & 0xFF);
        ret[3] = (byte) (value & 0xFF);
        return ret;
    }
}
