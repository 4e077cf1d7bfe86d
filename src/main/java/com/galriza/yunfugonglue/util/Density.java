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

   public static void initDensity(Activity activity) {
      if(!initialized) {
         initialized = true;
         DisplayMetrics metrics = new DisplayMetrics();
         activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         density = metrics.density;
         margin = (int)(((float)margin * density));
         padding = (int)(((float)padding * density));
         spacing = (int)(((float)spacing * density));
         inset = (int)(((float)inset * density));
         offset = (int)(((float)offset * density));
         radius = (int)(((float)radius * density));
         stroke = (int)(((float)stroke * density));
      }

   }
}
