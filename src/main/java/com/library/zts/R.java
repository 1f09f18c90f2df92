package com.library.zts;

/**
 * Resource ids of the library, numbers as pinned in res/values/public.xml.
 */
public final class R {
   private R() {}

   public static final class id {
      private id() {}

      public static int t9_0 = 2131363572;
      public static int t9_1 = 2131363573;
      public static int t9_2 = 2131363574;
      public static int t9_3 = 2131363575;
      public static int t9_4 = 2131363576;
      public static int t9_5 = 2131363577;
      public static int t9_6 = 2131363578;
      public static int t9_7 = 2131363579;
      public static int t9_8 = 2131363580;
      public static int t9_9 = 2131363581;
      public static int t9_back = 2131363582;
      public static int t9_call = 2131363583;
      public static int t9_hash = 2131363584;
      public static int t9_pad = 2131363585;
      public static int t9_star = 2131363586;
   }
}
