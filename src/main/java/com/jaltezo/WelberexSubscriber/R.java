package com.jaltezo.WelberexSubscriber;

public final class R {
    public static final class drawable {
        public static final int back_letter_all_landscape = 2130837564;
        public static final int button = 2130837566;
        public static final int button_backtomenu = 2130837567;
        public static final int button_close = 2130837568;
        public static final int button_subscribe = 2130837569;
    }
    public static final class id {
        public static final int ImageView01 = 2131558538;
        public static final int welberex_subscriber_BackButton = 2131558539;
        public static final int welberex_subscriber_EmailEditText = 2131558544;
        public static final int welberex_subscriber_ImageView01 = 2131558542;
        public static final int welberex_subscriber_InfoTextView = 2131558540;
        public static final int welberex_subscriber_NameEditText = 2131558543;
        public static final int welberex_subscriber_PrivacyTextView = 2131558548;
        public static final int welberex_subscriber_SubscribeButton = 2131558545;
        public static final int welberex_subscriber_SubscribeLayout = 2131558541;
        public static final int welberex_subscriber_ThankButton = 2131558547;
        public static final int welberex_subscriber_ThankLayout = 2131558546;
    }
    public static final class layout {
        public static final int welberex_subscriber_layout = 2130903066;
    }
    public static final class string {
        public static final int welberex_subscriber_back = 2131165282;
        public static final int welberex_subscriber_email_hint = 2131165253;
        public static final int welberex_subscriber_error_title = 2131165254;
        public static final int welberex_subscriber_info = 2131165255;
        public static final int welberex_subscriber_invalid_email_text = 2131165256;
        public static final int welberex_subscriber_name_hint = 2131165257;
        public static final int welberex_subscriber_ok = 2131165258;
        public static final int welberex_subscriber_privacy = 2131165259;
        public static final int welberex_subscriber_request_failed = 2131165260;
        public static final int welberex_subscriber_subscribe = 2131165261;
        public static final int welberex_subscriber_thank_you1 = 2131165262;
        public static final int welberex_subscriber_thank_you2 = 2131165263;
        public static final int welberex_subscriber_title = 2131165264;
        public static final int welberex_subscriber_wait = 2131165265;
    }
}
