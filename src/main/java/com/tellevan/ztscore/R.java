package com.tellevan.ztscore;

public final class R {
   private R() {}

   public static final class drawable {
      private drawable() {}

      public static int ic_launcher = 2131231053;
   }

   public static final class id {
      private id() {}

      public static int btnOk = 2131362276;
      public static int helpView = 2131362656;
      public static int helpViewTopLayout = 2131362657;
      public static int icon = 2131362672;
      public static int progressBar = 2131363093;
      public static int txt = 2131363437;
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

   public static final class layout {
      private layout() {}

      public static int muti_button = 2131558628;
      public static int muti_button_dropdown_row = 2131558630;
      public static int zts_dialog_webview = 2131558685;
   }

   public static final class string {
      private string() {}

      public static int ZTS_Confirmation = 2131954443;
      public static int ZTS_Help = 2131954445;
      public static int ZTS_Initializing_mail = 2131954447;
      public static int ZTS_Never = 2131954448;
      public static int ZTS_Preparing = 2131954451;
      public static int ZTS_Select_email_application = 2131954453;
      public static int ZTS_There_was_a_crash_on = 2131954454;
      public static int ZTS_Version_changes = 2131954455;
      public static int app_name = 2131954569;
   }

   public static final class style {
      private style() {}

      public static int AppBaseTheme = 2132017163;
      public static int AppTheme = 2132017164;
   }
}
