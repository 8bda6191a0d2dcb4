/*
 * Converts between bytes and standard Base64 text. Two tables built at class load drive both
 * directions: encode_table maps a 6-bit value to its character, and decode_table maps an ASCII
 * code back to that value. Encode pads with '=' to a multiple of four characters, and Decode
 * reverses it, returning null on malformed input.
 */
package com.solnelio.android.installer;

public class Base64 {

	private Base64() {
		
	}
	
	private static char[] encode_table = new char[64];
	static {
		int index = 0;
		for (char i = 'A'; i <= 'Z'; i++) {
			encode_table[index++] = i;
		}
		for (char i = 'a'; i <= 'z'; i++) {
			encode_table[index++] = i;
		}
		for (char i = '0'; i <= '9'; i++) {
			encode_table[index++] = i;
		}		
		encode_table[index++] = '+';
		encode_table[index++] = '/';
	}
	/**
	 * Indexed by ASCII code; entries stay -1 for characters outside the alphabet, including '='.
	 */
	private static byte[] decode_table = new byte[128];
	static {
		for (int i=0; i<decode_table.length; i++) {
			decode_table[i] = -1;
		}
		for (int i=0; i<64; i++) {
			decode_table[encode_table[i]] = (byte)i;
		}
	}
	
	/**
	 * BASE64 encoding.
	 * Encode the first length bytes of the given array to BASE64 characters.
	 *
	 *@param  input   Byte array to encode.
	 *@param  length  Number of bytes to encode.
	 *@return         Encoded characters, padded with '='.
	 */
	public static char[] Encode(byte[] input, int length) {
		// For example, length 1 gives size 2 and newsize 4, so the output is two characters then
		// "=="; length 2 gives size 3 and one '='.
		int size = (length * 4 + 2) / 3;	// number of Base64 characters without padding
		int newsize = ((length + 2) / 3) * 4;	// size of output array
		char[] bufr = new char[newsize];
		int outputIdx = 0;

		//  encode 3-byte chunks, missing bytes count as zero
		int d0, d1, d2, d3;
		int inputIdx = 0;
		while (inputIdx < length) {
			// Masking with 0xFF turns signed bytes into 0..255 so the shifts below carry no sign
			// bits.
			int i0 = input[inputIdx++] & 0xFF;
			int i1 = (inputIdx < length) ? input[inputIdx++] & 0xFF : 0;
			int i2 = (inputIdx < length) ? input[inputIdx++] & 0xFF : 0;
			d0 = i0 >>> 2;
			d1 = ((i0 &    3) << 4) | (i1 >>> 4);
			d2 = ((i1 & 0x0F) << 2) | (i2 >>> 6);
			d3 = (i2 & 0x3F);
			bufr[outputIdx++] = encode_table[d0];
			bufr[outputIdx++] = encode_table[d1];
			bufr[outputIdx] = (outputIdx < size) ? encode_table[d2] : '=';
			outputIdx++;
			bufr[outputIdx] = (outputIdx < size) ? encode_table[d3] : '=';
			outputIdx++;
		}

		return  bufr;
	}	    

	public static byte[] Decode(char[] input) {
		int length = input.length;
		// This is checked before padding is stripped, so the input must still include its '='
		// characters.
		if ((length % 4) != 0) return null;  // Wrong length input
		while (length > 0 && input[length-1] == '=') {
			length--;
		}
		// Each full quad yields three bytes; a trailing quad of 3 or 2 data characters yields 2 or
		// 1 byte.
		int size = (length * 3) / 4;

		byte[] bufr = new byte[size];
		int outputIdx = 0;
		for (int index = 0; index < length; index += 4) {		
			int i0 = input[index];
			int i1 = input[index+1];
			// Positions cut off by padding read as 'A', which decodes to zero.
			int i2 = (index+2 < length) ? input[index+2] : 'A';
			int i3 = (index+3 < length) ? input[index+3] : 'A';
			// Codes of 128 or more would index past decode_table, so they are rejected first.
			if ((i0>= 128) || (i1>=128) || (i2>=128) || (i3>=128)) {
				return null;
			} else if ((decode_table[i0]<0) || (decode_table[i1]<0) ||
                   (decode_table[i2]<0) || (decode_table[i3]<0)) {
				return null;
			}

			byte b0 = (byte)((decode_table[i0] << 2) | (decode_table[i1]>>>4));
			byte b1 = (byte)(((decode_table[i1] & 0xF) << 4) | (decode_table[i2]>>>2));
			byte b2 = (byte)(((decode_table[i2] & 3) << 6) | (decode_table[i3]));
			bufr[outputIdx++]= b0;
			if (outputIdx < size) bufr[outputIdx++]= b1;
			if (outputIdx < size) bufr[outputIdx++]= b2;
		}
		return bufr;
	}
	
}
