package com.fenbeto.callerclient;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int color_black=0x7f050001;
        public static final int color_black_bg=0x7f050002;
        public static final int color_black_bg1=0x7f050003;
        public static final int color_blue=0x7f050007;
        public static final int color_blue_1=0x7f050008;
        public static final int color_blue_dark_iphone=0x7f05000a;
        public static final int color_blue_text=0x7f050009;
        public static final int color_gray_bg=0x7f05000f;
        public static final int color_gray_bg1=0x7f050010;
        public static final int color_gray_divider=0x7f05000d;
        public static final int color_gray_light=0x7f05000e;
        public static final int color_gray_text=0x7f05000c;
        public static final int color_green=0x7f050006;
        public static final int color_home_bg=0x7f050013;
        public static final int color_msg_bg=0x7f050004;
        public static final int color_orange=0x7f05000b;
        public static final int color_red=0x7f050005;
        public static final int color_translucent=0x7f050011;
        public static final int color_transparent=0x7f050012;
        public static final int color_white=0x7f050000;
    }
    public static final class drawable {
        public static final int bg_alert=0x7f020000;
        public static final int bg_alert_msg=0x7f020001;
        public static final int btn_alert=0x7f020002;
        public static final int btn_alert_normal=0x7f020003;
        public static final int btn_alert_pressed=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int init=0x7f020006;
    }
    public static final class id {
        public static final int btn1=0x7f070004;
        public static final int btn2=0x7f070005;
        public static final int btn3=0x7f070006;
        public static final int btn4=0x7f070008;
        public static final int btnLeft=0x7f07000a;
        public static final int btnRight=0x7f07000b;
        public static final int input=0x7f070002;
        public static final int l1=0x7f070003;
        public static final int l2=0x7f070007;
        public static final int ls1=0x7f070009;
        public static final int message=0x7f070001;
        public static final int progressBar1=0x7f07000c;
        public static final int title=0x7f070000;
        public static final int updateMsg=0x7f07000d;
    }
    public static final class layout {
        public static final int dlg_alert=0x7f030000;
        public static final int dlg_alert_port=0x7f030001;
        public static final int main=0x7f030002;
        public static final int welcome=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
