/*
 * Holds layout sizes as static pixel values, scaled once by the screen density.
 */
package com.galriza.yunfugonglue.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class Density {
   public static float density = 1.0F;
   public static int margin = 50;
   public static int padding = 20;
   public static int spacing = 20;
   public static int inset = 20;
   public static int offset = 20;
   public static int radius = 8;
   public static int stroke = 4;
   private static boolean initialized = false;

   /**
    * The guard keeps the sizes from being scaled twice. At density 2.0, margin becomes 100; at
    * density 1.33, stroke becomes 5, because the int cast truncates 5.32.
    */
   public static void initDensity(Activity activity) {
      if(!initialized) {
         initialized = true;
         DisplayMetrics metrics = new DisplayMetrics();
         activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         density = metrics.density;
         margin = (int)(margin * density);
         padding = (int)(padding * density);
         spacing = (int)(spacing * density);
         inset = (int)(inset * density);
         offset = (int)(offset * density);
         radius = (int)(radius * density);
         stroke = (int)(stroke * density);
      }

   }
}
