package com.cyrerix.wordperfectviewer;

public final class R {
    public static final class anim {
        public static final int fadeout=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050004;
        public static final int cerulean=0x7f050000;
        public static final int charcoal=0x7f050001;
        public static final int gray=0x7f050003;
        public static final int periwinkle=0x7f050007;
        public static final int red=0x7f050006;
        public static final int translucent_gray=0x7f050002;
        public static final int transparent=0x7f050008;
        public static final int white=0x7f050005;
    }
    public static final class drawable {
        public static final int background_fill=0x7f020000;
        public static final int ballon_icon=0x7f020001;
        public static final int balloon_icon=0x7f020002;
        public static final int btn_charcoal_normal=0x7f020003;
        public static final int btn_charcoal_normax=0x7f020004;
        public static final int btn_charcoal_selected=0x7f020005;
        public static final int button_charcoal=0x7f020006;
        public static final int button_titlebar=0x7f020007;
        public static final int cell_text=0x7f020008;
        public static final int cell_text_cerulean=0x7f020009;
        public static final int cell_text_gray=0x7f02000a;
        public static final int craquelure=0x7f02000b;
        public static final int expander_ic=0x7f02000c;
        public static final int ic_action_add=0x7f02000d;
        public static final int ic_action_search=0x7f02000e;
        public static final int ic_action_send=0x7f02000f;
        public static final int ic_arrow_left=0x7f020010;
        public static final int ic_arrow_left_normal=0x7f020011;
        public static final int ic_arrow_left_selected=0x7f020012;
        public static final int ic_arrow_right=0x7f020013;
        public static final int ic_arrow_right_normal=0x7f020014;
        public static final int ic_arrow_right_selected=0x7f020015;
        public static final int ic_btn_add=0x7f020016;
        public static final int ic_delete=0x7f020017;
        public static final int ic_delete_gray=0x7f020018;
        public static final int ic_document=0x7f020019;
        public static final int ic_folder=0x7f02001a;
        public static final int ic_launcher=0x7f02001b;
        public static final int ic_menu_add=0x7f02001c;
        public static final int ic_menu_bookmark=0x7f02001d;
        public static final int ic_menu_edit=0x7f02001e;
        public static final int ic_menu_help=0x7f02001f;
        public static final int ic_menu_info_details=0x7f020020;
        public static final int ic_menu_refresh=0x7f020021;
        public static final int ic_menu_search=0x7f020022;
        public static final int ic_menu_send=0x7f020023;
        public static final int ic_xlauncher=0x7f020024;
        public static final int list_item=0x7f020025;
        public static final int progress=0x7f020026;
        public static final int progress_fill=0x7f020027;
        public static final int splashballoon=0x7f020028;
    }
    public static final class id {
        public static final int balloon=0x7f090010;
        public static final int bookmarks=0x7f090017;
        public static final int bookmarks_add_button=0x7f090002;
        public static final int bookmarks_edit_button=0x7f090004;
        public static final int bookmarks_input=0x7f090003;
        public static final int copyrightsplash=0x7f090011;
        public static final int delete_icon=0x7f090001;
        public static final int doc_webview=0x7f09000b;
        public static final int document_icon=0x7f09000d;
        public static final int empty_folder=0x7f09000e;
        public static final int help=0x7f090018;
        public static final int l_button=0x7f090007;
        public static final int label=0x7f090000;
        public static final int list=0x7f090005;
        public static final int new_folder=0x7f09001a;
        public static final int r_button=0x7f090008;
        public static final int reconvert=0x7f090014;
        public static final int search=0x7f090015;
        public static final int select_text=0x7f090019;
        public static final int share=0x7f090016;
        public static final int splash_layout=0x7f09000f;
        public static final int title_bar=0x7f090013;
        public static final int topicon=0x7f090012;
        public static final int vbar=0x7f09000c;
        public static final int wv_searchbar=0x7f090006;
        public static final int wv_searchbar_input=0x7f090009;
        public static final int x_button=0x7f09000a;
    }
    public static final class layout {
        public static final int bookmark_row=0x7f030000;
        public static final int bookmarks=0x7f030001;
        public static final int document=0x7f030002;
        public static final int file_row=0x7f030003;
        public static final int index=0x7f030004;
        public static final int window_title=0x7f030005;
    }
    public static final class menu {
        public static final int document_activity_options_menu=0x7f080000;
        public static final int document_activity_options_menu_select=0x7f080001;
        public static final int index_activity_options_menu=0x7f080002;
    }
    public static final class string {
        public static final int app_label=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int button_add=0x7f060002;
        public static final int button_delete=0x7f060003;
        public static final int button_done=0x7f060004;
        public static final int button_edit=0x7f060005;
        public static final int button_exit=0x7f060006;
        public static final int button_expand=0x7f060007;
        public static final int button_next=0x7f060017;
        public static final int button_previous=0x7f060016;
        public static final int document=0x7f060008;
        public static final int email_contact=0x7f06001a;
        public static final int email_subject=0x7f06001b;
        public static final int empty_folder=0x7f060015;
        public static final int hint_bookmarks=0x7f060019;
        public static final int menu_about=0x7f060009;
        public static final int menu_bookmarks=0x7f06000a;
        public static final int menu_delete=0x7f06000b;
        public static final int menu_help=0x7f06000c;
        public static final int menu_move=0x7f06000d;
        public static final int menu_new_folder=0x7f06000e;
        public static final int menu_reconvert=0x7f06000f;
        public static final int menu_rename=0x7f060010;
        public static final int menu_search=0x7f060011;
        public static final int menu_select_text=0x7f060012;
        public static final int menu_share=0x7f060013;
        public static final int message_reading_file=0x7f060014;
        public static final int organization=0x7f06001c;
        public static final int search_hint=0x7f060018;
        public static final int splash_copyright=0x7f06001d;
    }
    public static final class style {
        public static final int ActionBar=0x7f070008;
        public static final int AppTheme=0x7f070007;
        public static final int CellSubtitle=0x7f070001;
        public static final int CharcoalButton=0x7f070003;
        public static final int CharcoalButtonNarrow=0x7f070004;
        public static final int CustomWindowTitleBackground=0x7f070006;
        public static final int DialogNoTitle=0x7f070005;
        public static final int ListItem=0x7f070000;
        public static final int TopBar=0x7f070002;
    }
}
