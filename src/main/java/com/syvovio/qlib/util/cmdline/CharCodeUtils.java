/*
 * Maps short charset aliases to Java charset names and decodes byte buffers with them, treating
 * the first zero byte as the end of the text. Both lookups build the alias table on first use.
 * Each fromBytes overload trims its range and then decodes through the overload that takes the
 * charset before start and length.
 */
package com.syvovio.qlib.util.cmdline;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CharCodeUtils
{
    /**
     * Maps a lower-case alias to a charset name: "u", "utf" and "utf-8" map to UTF-8, and "g",
     * "gb" and "gb2312" map to GB2312.
     */
    private static Map<String, String> charCodeTable;
    
    public static boolean isValidCharCode(final String charCode) {
        checkCharCodeTable();
        
        synchronized(charCodeTable) {
            return (charCode != null) && charCodeTable.containsKey(charCode.toLowerCase());
        }
    }
    
    private static void checkCharCodeTable() {
        if(charCodeTable == null) {
            charCodeTable = new HashMap<>();
            
            String[] paras = new String[] {
                "UTF-8", "GB2312"
            };
            String[] stmp;
            for(String charset : paras) {
                // Each charset is registered under its first letter and its full name, both
                // lower-cased.
                stmp = new String[]{
                        charset.substring(0, 1), charset
                };
                for(String key : stmp) {
                    charCodeTable.put(key.toLowerCase(), charset);
                }
            }
            
            charCodeTable.put("utf", "UTF-8");
            charCodeTable.put("gb", "GB2312");
        }
    }
    
    public static String getCharcodeOf(final String charcode) {
        checkCharCodeTable();
        
        synchronized(charCodeTable) {
            return (charcode != null) ? charCodeTable.get(charcode.toLowerCase()) : null;
        }
    }
    
    public static String fromBytes(byte[] bytes, String charcode, int start, int len) {
        try {
            if(isValidCharCode(charcode))
                return new String(bytes, start, len, getCharcodeOf(charcode));
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        
        // An unknown alias or a failed decode returns this marker text instead of throwing.
        return "[Charcode Format <" + charcode + ">ERR!!!]";
    }
    
    public static String fromBytes(byte[] bytes, String charcode) {
        // Counts bytes up to the first zero, so {65, 66, 0, 67} decodes only its first two bytes.
        int reallen = 0;
        while(reallen < bytes.length) {
            if(bytes[reallen] == 0) 
                break;
            reallen++;
        }
        return fromBytes(bytes, charcode, 0, reallen);
    }
    
    public static String fromBytes(byte[] bytes, int start, int len, String charcode) {
        int reallen = start;
        // Stops at the first zero byte, the end of the array or start+len, whichever comes first.
        while(reallen < bytes.length && reallen < (start+len)) {
            if(bytes[reallen] == 0)
                break;
            reallen++;
        }
        
        return fromBytes(bytes, charcode, start, reallen-start);
    }
}
