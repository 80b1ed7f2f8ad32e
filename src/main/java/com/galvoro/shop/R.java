package com.galvoro.shop;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099717;
        public static int splash_background = 2131099746;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int project_id = 2131689617;
        public static int default_web_client_id = 2131689535;
        public static int gcm_defaultSenderId = 2131689547;
        public static int google_api_key = 2131689551;
        public static int google_app_id = 2131689552;
        public static int google_crash_reporting_api_key = 2131689553;
        public static int google_storage_bucket = 2131689554;
        public static int address = 2131689618;
        public static int checkout_amount = 2131689619;
        public static int checkout_charges_extra = 2131689620;
        public static int checkout_discount_extra = 2131689621;
        public static int checkout_emi_months = 2131689622;
        public static int checkout_extra_charges_name = 2131689623;
        public static int checkout_select_account = 2131689624;
        public static int checkout_tax_extra = 2131689625;
        public static int checkout_total_tax = 2131689626;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 2131755278;
        
        private style() {}
    }
    
    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
