package com.garvevio.jpapps;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int contents_text=0x7f070000;
        public static final int encode_view=0x7f070001;
        public static final int possible_result_points=0x7f070002;
        public static final int result_minor_text=0x7f070003;
        public static final int result_points=0x7f070004;
        public static final int result_text=0x7f070005;
        public static final int result_view=0x7f070006;
        public static final int status_text=0x7f070007;
        public static final int transparent=0x7f070008;
        public static final int viewfinder_laser=0x7f070009;
        public static final int viewfinder_mask=0x7f07000a;
    }
    public static final class drawable {
        public static final int icon=0x7f020003;
        public static final int ic_action_remove=0x7f020002;
        public static final int ic_action_previous_item=0x7f020001;
        public static final int ic_action_next_item=0x7f020000;
    }
    public static final class id {
        public static final int back_button=0x7f090019;
        public static final int barcode_image_view=0x7f09000c;
        public static final int bookmark_title=0x7f090007;
        public static final int bookmark_url=0x7f090008;
        public static final int contents_supplement_text_view=0x7f090013;
        public static final int contents_text_view=0x7f090012;
        public static final int decode=0x7f090000;
        public static final int decode_failed=0x7f090001;
        public static final int decode_succeeded=0x7f090002;
        public static final int done_button=0x7f09001a;
        public static final int format_text_view=0x7f09000d;
        public static final int help_contents=0x7f090018;
        public static final int history_detail=0x7f09001c;
        public static final int history_title=0x7f09001b;
        public static final int image_view=0x7f090017;
        public static final int launch_product_query=0x7f090003;
        public static final int menu_history_clear_text=0x7f090028;
        public static final int menu_history_send=0x7f090027;
        public static final int meta_text_view=0x7f090011;
        public static final int meta_text_view_label=0x7f090010;
        public static final int page_number_view=0x7f090020;
        public static final int preview_view=0x7f090009;
        public static final int query_button=0x7f09001e;
        public static final int query_text_view=0x7f09001d;
        public static final int quit=0x7f090004;
        public static final int restart_preview=0x7f090005;
        public static final int result_button_view=0x7f090014;
        public static final int result_list_view=0x7f09001f;
        public static final int result_view=0x7f09000b;
        public static final int return_scan_result=0x7f090006;
        public static final int share_app_button=0x7f090022;
        public static final int share_bookmark_button=0x7f090023;
        public static final int share_clipboard_button=0x7f090025;
        public static final int share_contact_button=0x7f090024;
        public static final int share_text_view=0x7f090026;
        public static final int shopper_button=0x7f090015;
        public static final int snippet_view=0x7f090021;
        public static final int status_view=0x7f090016;
        public static final int time_text_view=0x7f09000f;
        public static final int type_text_view=0x7f09000e;
        public static final int viewfinder_view=0x7f09000a;
    }
    public static final class layout {
        public static final int bookmark_picker_list_item=0x7f030000;
        public static final int capture=0x7f030001;
        public static final int encode=0x7f030002;
        public static final int help=0x7f030003;
        public static final int history_list_item=0x7f030004;
        public static final int search_book_contents=0x7f030005;
        public static final int search_book_contents_header=0x7f030006;
        public static final int search_book_contents_list_item=0x7f030007;
        public static final int share=0x7f030008;
    }
    public static final class menu {
        public static final int capture=0x7f0b0000;
        public static final int encode=0x7f0b0001;
        public static final int history=0x7f0b0002;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int mobvista_custom_dialog=0x7f080000;

    }
    public static final class xml {
        public static final int config=0x7f030000;
    }

    public static final class array {
        public static final int country_codes=0x7f060000;
    }
    public static final class dimen {
        public static final int half_padding=0x7f080001;
        public static final int standard_padding=0x7f080000;

    }
}
