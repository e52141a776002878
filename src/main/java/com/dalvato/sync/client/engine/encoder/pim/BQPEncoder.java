package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.BSyncDBLogger;

import java.io.ByteArrayOutputStream;

/**
 * QP encoder, the goal of this class is to encode and decode bytes as specified in the QP specification,
 * for instance to carry binary information such as a picture.
 */
public class BQPEncoder {

	private static final String _codes = "0123456789ABCDEF";

	// ENCODE FUNCTION
	/**
	 * encode an array of bytes to a QP string representation
	 * 
	 * @param a_Bytes
	 *            the initial array of bytes
	 * @return the encoded string
	 */
	public String encodeQP(final byte[] a_Bytes) {

		String s;
		if ((a_Bytes == null) || (a_Bytes.length <= 0)) {
			s = null;
		} else {
			final StringBuffer result = new StringBuffer();
			for (int i = 0; i < a_Bytes.length; i++) {
				// Java bytes are signed, so bytes 0x80 to 0xFF are negative and fail the >= 32
				// test. They are escaped along with control bytes and '='. For example, 0xE9
				// becomes "=E9" and '=' becomes "=3D".
				if ((a_Bytes[i] >= 32)
						&& ((a_Bytes[i] <= 127) && ((a_Bytes[i]) != '='))) {
					result.append((char) a_Bytes[i]);
				} else {
					result.append('=');
					// The mask cancels the sign extension of >> on negative bytes, so only the
					// high nibble indexes _codes.
					result.append(_codes.charAt((a_Bytes[i] >> 4) & 0xF));
					result.append(_codes.charAt((a_Bytes[i]) & 0xF));
				}
			}
			if (AppConfig.DEBUG) {
				BSyncDBLogger.debug("encodeQP() - encoded: " + result.toString());
			}
			s = result.toString();
		}
		return s;
	}

	// DECODE FUNCTIONS

	/**
	 * decode a QP string representation to an array of bytes
	 * 
	 * @param a_Encoded
	 *            the encoded string
	 * @return array of bytes corresponding to the decoded string
	 */
	public byte[] decodeQP(final String a_Encoded) {
		// getBytes uses the platform default charset. The escapes themselves are ASCII either way.
		final byte[] data = a_Encoded.getBytes();

		return decode(data, 0, data.length);
	}

	/**
	 * decode an array containing QP string representation to an array of bytes
	 * 
	 * @param a_Data
	 *            array of bytes having a QP encoded string contained in the [a_StartIndex, a_EndIndex[
	 * @param a_StartIndex
	 *            the greater or equal index to consider
	 * @param a_EndIndex
	 *            the lower index item
	 * @return array of bytes corresponding to the decoded String array
	 */

	public byte[] decode(final byte[] a_Data, final int a_StartIndex, final int a_EndIndex) {
		byte[] bs;
		if ((a_Data == null) || (a_EndIndex <= a_StartIndex)) {
			bs = null;
		} else {

			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			for (int i = a_StartIndex; i < a_EndIndex; ++i) {
				// '=' followed by CR is a soft line break and writes nothing. In every case the
				// two characters after '=' are skipped by i += 2.
				if (a_Data[i] == '=') {
					if ((i + 2) < a_EndIndex) {// look for end + standard CRLF
						// character (i.e. carriage
						// return = 0xD) should
						// not be included in returned values
						if (a_Data[i + 1] != 13) {
							// Two hex digits are combined into one byte. For example, "=41" yields
							// 0x41, which is 'A'.
							byte val = decodeChar(a_Data[i + 1]);
							val <<= 4;
							val += decodeChar(a_Data[i + 2]);
							out.write(val);
						}
					} else if (AppConfig.DEBUG) {
						BSyncDBLogger.debug("Error in QP format!!! => Throws exception TODO");
					}
					i += 2;
				} else {
					out.write(a_Data[i]);
				}
			}
			bs = out.toByteArray();
		}
		return bs;
	}

	// private and package functions

	/**
	 * decode a character to the coded byte value
	 * 
	 * @param a_Char
	 *            a byte representing the character to decode
	 * @return the byte value of the character in the decodage table
	 */
	private byte decodeChar(final byte a_Char) {
		// Characters that are not hex digits decode as 0 instead of failing. Both upper and lower
		// case digits are accepted.
		byte val = 0;
		if ((a_Char >= 48) && (a_Char <= 57)) {
			val = (byte) (a_Char - 48);
		} else if ((a_Char >= 97) && (a_Char <= 102)) {
			val = (byte) (10 + a_Char - 97);
		} else if ((a_Char >= 65) && (a_Char <= 70)) {
			val = (byte) (10 + a_Char - 65);
		}
		return val;
	}

}
