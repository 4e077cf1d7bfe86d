/*
 * Decrypts a byte array with AES in ECB mode and no padding, so the input length must be a
 * multiple of 16 bytes and the output is exactly as long; UmdBook applies it repeatedly to recover
 * a file header.
 */
package com.galriza.yunfugonglue.umd;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES算法工具类
 * 
 */
public final class AesUtil {
	/**
	 * Static helpers only; no instances.
	 */
	private AesUtil() {
	}

	/**
	 * 字节序列（未被使用）
	 */
	private static final byte[] sequence = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	/**
	 * 解密
	 * 
	 * @param key
	 *            解密密钥
	 * @param input
	 *            需要解密的数据
	 * @return 解密后的数据
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws ShortBufferException
	 */
	public static byte[] decrypt(byte[] key, byte[] input)
			throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// ECB decrypts each 16-byte block independently, with no IV.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec skey = new SecretKeySpec(key, 0, key.length, "AES");
		cipher.init(Cipher.DECRYPT_MODE, skey);
		// Same size as the input, since NoPadding strips no bytes.
		byte[] result = new byte[input.length];
		cipher.doFinal(input, 0, input.length, result, 0);
		return result;
	}

}
