package com.priterex.booklib.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class Compress {

    /** Gzip of the windows-1256 bytes of s (null stays null); MyDBHelper.GetBlob reads it back. */
    public static byte[] compress(String s) {
        if (s == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(s.getBytes("windows-1256"));
            gz.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
