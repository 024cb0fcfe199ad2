/*
 * Writes and reads little-endian integers and strings at an offset in a byte array. Each set
 * method stores the lowest byte first and returns the offset just past what it wrote, so a buffer
 * is packed as idx = setWord(buf, idx, v); idx = setString(buf, idx, s). The caller must size the
 * array beforehand; writing past its end throws ArrayIndexOutOfBoundsException.
 */
package com.syvovio.qlib.util;

public class ByteUtil {

	 public static final int BYTE_LEN = 1;	
	 public static final int WORD_LEN = 2;
	 public static final int DWORD_LEN = 4;
	 public static final int QWORD_LEN = 8;
	 
	 public static int setByte(byte targets[],int idx,int val){
		 targets[idx] = (byte) val;
		 return idx+BYTE_LEN;
	 }
	 
	 /**
	  * Keeps only the low 16 bits: setWord(buf, 0, 0x1234) writes 0x34 and then 0x12 and returns
	  * 2.
	  */
	 public static int setWord(byte targets[],int idx,int val){
		 targets[idx] = (byte)val; 
		 targets[idx +1] = (byte)(val >> 8); 
		 return idx+WORD_LEN;
	 }
	 
	 /**
	  * Takes a long but stores only its low 32 bits.
	  */
	 public static int setDWord(byte targets[],int idx,long val){
		 targets[idx] = (byte) val; 
		 targets[idx +1] = (byte)(val >> 8); 
		 targets[idx +2] = (byte)(val >> 16); 
		 targets[idx +3] = (byte)(val >> 24); 
		 return idx+DWORD_LEN;
	 }
	 
		public static int setQWord(byte[] targets, int idx, long val) {
			targets[idx] = (byte) val;
			targets[idx + 1] = (byte) (val >> 8);
			targets[idx + 2] = (byte) (val >> 16);
			targets[idx + 3] = (byte) (val >> 24);
			targets[idx + 4] = (byte) (val >> 32);
			targets[idx + 5] = (byte) (val >> 40);
			targets[idx + 6] = (byte) (val >> 48);
			targets[idx + 7] = (byte) (val >> 56);

			return idx + QWORD_LEN;
		}
	 
	 
	 public static byte[] toBytesFromWord(int val){
		 byte targets[] = new byte[ByteUtil.WORD_LEN]; 	
		 targets[0] = (byte)val; 
		 targets[1] = (byte)(val >> 8); 
		 return targets;
	 }
	 
	 public static byte[] toBytesFromDWord(long val){
		 byte targets[] = new byte[ByteUtil.DWORD_LEN]; 	
		 targets[0] = (byte)val; 
		 targets[1] = (byte)(val >> 8); 
		 targets[2] = (byte)(val >> 16); 
		 targets[3] = (byte)(val >> 24); 
		 return targets;
	 }
	 
	 /**
	  * 将字串转为可变长格式存入内存，长度用 4字节的 value 起始
	  * */
	 public static int setString(byte targets[],int idx,String val){
		 // Needs 4 + strLen free bytes from idx and returns the offset after the last string byte.
		 byte tbuf [] = val.getBytes();
		 int strLen = tbuf.length;
		 // The 4-byte prefix holds the count of bytes of val in the platform default charset.
		 idx = setDWord(targets, idx, strLen);
		 System.arraycopy(tbuf, 0, targets, idx, strLen);
		 return idx + strLen;
	 }
	 
	 /**
	  * 将字串按固定长度 fixLen 存入内存，超长截断，不足补0
	  * */
	 public static int setString(byte targets[],int idx,String val,int fixLen){
		 // Always advances by exactly fixLen: with fixLen 4, "abcdef" is stored as abcd, and "ab"
		 // is stored as ab followed by two zero bytes.
		 byte tbuf [] = val.getBytes();
		 int strLen = tbuf.length;
		 if(strLen>fixLen){
			 System.arraycopy(tbuf, 0, targets, idx, fixLen); 	 
		 }
		 else{
			 System.arraycopy(tbuf, 0, targets, idx, strLen);
			 for(int i=strLen;i<fixLen;i++){
				 targets[idx+i]=0; 
			 }
		 }
		 return idx + fixLen;
	 }

	 public static int setBytes(byte targets[],int idx,byte[] bytes){
		 System.arraycopy(bytes, 0, targets, idx, bytes.length);
		 return idx + bytes.length;
	 }

	 
	 public static int wordFromByte(byte[] array,int idx){
		 // Starts from the first byte and then ORs in both bytes; ORing the first byte again
		 // changes nothing, so the bytes 0x34, 0x12 read back as 0x1234.
		 int word = array[idx] & 0x00FF;
		 for (int i = 0; i < WORD_LEN; i++) { 
			 word |= ((array[idx+i]&0x00FF) << (i * 8));
		 } 
		 return word;
	 }

	 public static long dwordFromByte(byte[] array,int idx){
		 long dword = 0;
		 for (int i = 0; i < DWORD_LEN; i++) { 
			 // Each byte is widened to long before the shift so the top byte is not sign-extended:
			 // FF FF FF FF reads as 4294967295, not -1.
			 dword |= ((long)(array[idx+i]&0x00FF) << (i * 8));
		 } 
		 return dword;
	 }
	 
	/**
	 * Searches from nextIdx up to, but not including, endIdx. Returns -1 when the byte is not
	 * found.
	 */
	public static int findByte(byte[] array, int nextIdx, int endIdx,
			byte targetByte) {
		for (int i = nextIdx; i < endIdx; i++) {
			if (array[i] == targetByte) {
				return i;
			}
		}
		return -1;
	}
	
	 
}
