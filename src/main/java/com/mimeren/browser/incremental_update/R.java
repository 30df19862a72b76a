package com.mimeren.browser.incremental_update;

public final class R {
    public static final class layout {
        public static final int changelog=0x7f030001;
        public static final int update_content=0x7f030004;
    }
    public static final class string {

     public static final int download_complete_title=0x7f050009;
     public static final int download_complete_message=0x7f05000a;
     public static final int btn_update_yes=0x7f05000b;
     public static final int btn_update_no=0x7f05000c;
    }
    public static final class id {
      public static final int update_title=0x7f080001;
      public static final int update_time=0x7f080002;
      public static final int change_log=0x7f080003;
      public static final int update_contents=0x7f080006;
    }
}
