/*
 * Encodes with java.util's standard Base64 alphabet, padded, with no line breaks.
 */
package com.qihoo.pdown.uitls;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
