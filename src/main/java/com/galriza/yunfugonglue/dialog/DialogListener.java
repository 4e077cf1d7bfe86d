/*
 * Marker interface with no methods; RemindDialog only checks whether its listener is null.
 */
package com.galriza.yunfugonglue.dialog;

public interface DialogListener {
}
