package com.mimeren.dpaylib;

public final class R {
    public static final class layout {
		public static final int dpay_childbrowser = 0x7f030002;
    }
	
	public static final class string {
		public static final int app_name = 0x7f050000;
        public static final int hello_world = 0x7f050001;
        public static final int menu_settings = 0x7f050002;
        public static final int title_activity_main = 0x7f050003;
        public static final int buy_gold_5 = 0x7f050004;
        public static final int buy_gold_5000 = 0x7f050005;
        public static final int buy_hanbingjian_1 = 0x7f050006;
        public static final int buy_jifengxie_1 = 0x7f050007;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;

        public static final int ctestore_title_style = 0x7f060001;
    }
    
    public static final class dimen {
        public static final int padding_small = 0x7f040000;

        public static final int padding_medium = 0x7f040001;

        public static final int padding_large = 0x7f040002;
    }
    
	
	public static final class id {

		public static final int webView1 = 0x7f080004;

		public static final int progressBar1 = 0x7f080005;
	}
}
