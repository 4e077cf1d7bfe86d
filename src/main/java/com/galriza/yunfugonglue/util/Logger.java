/*
 * Sends error messages to the Android log only while enabled is true.
 */
package com.galriza.yunfugonglue.util;

import android.util.Log;

public final class Logger {
   public static boolean enabled = true;

   public static void logError(String tag, String message) {
      if(enabled) {
         Log.e(tag, message);
      }

   }
}
