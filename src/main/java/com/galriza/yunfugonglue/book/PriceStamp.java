/*
 * Serializable price string paired with its creation time in milliseconds, also stored as a
 * string.
 */
package com.galriza.yunfugonglue.book;

import java.io.Serializable;

public final class PriceStamp implements Serializable {
	public String price = "0.00";
	public String timestamp = String.valueOf(System.currentTimeMillis());
}
