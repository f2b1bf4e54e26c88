package com.torterex.android;

public final class R {
    public static final class layout {
        public static final int dialog_credentials = 2130903100;
    }
    
    public static final class string {
        public static final int app_name = 2131230803;
        public static final int credentials_enter_password = 2131230891;
        public static final int credentials_enter_username = 2131230892;
    }
    
    public static final class id {
        public static final int txt_credentials_username = 2131755194;
        public static final int txt_credentials_password = 2131755195;
    }
    
    public static final class style {
        public static final int AppBaseTheme = 2131492867;
        public static final int AppTheme = 2131492972;
    }
    
}
