/*
 * Tests ByteUtil's low-byte-first packing of words and dwords, its length-prefixed and fixed-width
 * string writes, and its byte search. It also tests CharCodeUtils decoding with short charset
 * names.
 */
package com.syvovio.qlib.util;

import com.syvovio.qlib.util.cmdline.CharCodeUtils;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class BytesTest {
    @Test
    public void littleEndianPackingAndStrings() {
        byte[] b = new byte[32];
        // setWord returns the next offset, 2, which the dword write starts from; 0x1234 is stored
        // as 0x34 then 0x12.
        int i = ByteUtil.setWord(b, 0, 0x1234);
        assertEquals(0x34, b[0]);
        assertEquals(0x12, b[1]);
        i = ByteUtil.setDWord(b, i, 0xFFFFFFFFL);
        assertEquals(6, i);
        assertEquals(0x1234, ByteUtil.wordFromByte(b, 0));
        assertEquals(4294967295L, ByteUtil.dwordFromByte(b, 2));
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtil.toBytesFromWord(0x1234));

        // Without a width, setString writes a 4-byte length and then the bytes: 6 + 4 + 3 = 13.
        i = ByteUtil.setString(b, 6, "abc");
        assertEquals(13, i);
        assertEquals(3, ByteUtil.dwordFromByte(b, 6));
        // With width 4, "toolong" is cut to four bytes and "ab" is padded; each write advances
        // exactly 4.
        i = ByteUtil.setString(b, i, "toolong", 4);
        assertEquals(17, i);
        i = ByteUtil.setString(b, i, "ab", 4);
        assertEquals(21, i);
        // The first 't' is at 13, where the cut string starts; the returned index is absolute, not
        // relative to the start offset.
        assertEquals(13, ByteUtil.findByte(b, 6, 21, (byte) 't'));
        assertEquals(-1, ByteUtil.findByte(b, 0, 21, (byte) 'z'));

        // "u" and "utf" decode as UTF-8 and "gb" as GB2312; an unknown name returns the error
        // text.
        assertEquals("abc", CharCodeUtils.fromBytes(b, "u", 10, 3));
        assertEquals("tool", CharCodeUtils.fromBytes(b, 13, 4, "utf"));
        assertEquals("ab", CharCodeUtils.fromBytes(b, 17, 4, "UTF-8"));
        // Decoding stops at the zero byte, so only the text before it comes back.
        byte[] gb = "中文\0tail".getBytes(java.nio.charset.Charset.forName("GB2312"));
        assertEquals("中文", CharCodeUtils.fromBytes(gb, "gb"));
        assertEquals("中", CharCodeUtils.fromBytes("中".getBytes(StandardCharsets.UTF_8), "u"));
        assertEquals("[Charcode Format <latin>ERR!!!]", CharCodeUtils.fromBytes(b, "latin", 0, 1));
        assertEquals("GB2312", CharCodeUtils.getCharcodeOf("G"));

        byte[] cn = new byte[16];
        // The two characters take 6 UTF-8 bytes plus the 4-byte length, giving 10.
        assertEquals(10, ByteUtil.setString(cn, 0, "中文"));
        assertEquals("中文", CharCodeUtils.fromBytes(cn, "u", 4, 6));
    }
}
