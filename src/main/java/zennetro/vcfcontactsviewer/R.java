package zennetro.vcfcontactsviewer;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int popup_appear = 2130771992;

        private anim() {
        }
    }

    public static final class color {
        public static int colorAccent = 2130968620;
        public static int colorPrimary = 2130968621;
        public static int colorPrimaryDark = 2130968622;
        public static int ic_launcher_background = 2130968644;
        public static int sep_color = 2130968678;
        public static int tel_color = 2130968685;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_bot_chbx = 2131099737;
        public static int bg_contact_scroll = 2131099738;
        public static int bg_inserting_window = 2131099739;
        public static int fab_bg = 2131099767;
        public static int ic_account = 2131099770;
        public static int ic_address = 2131099771;
        public static int ic_back = 2131099772;
        public static int ic_bd = 2131099773;
        public static int ic_blank = 2131099774;
        public static int ic_close = 2131099775;
        public static int ic_contact = 2131099776;
        public static int ic_contact_empty = 2131099777;
        public static int ic_contact_large = 2131099778;
        public static int ic_contact_pattern = 2131099779;
        public static int ic_done = 2131099780;
        public static int ic_earth = 2131099781;
        public static int ic_error = 2131099782;
        public static int ic_export = 2131099783;
        public static int ic_fab = 2131099784;
        public static int ic_folder = 2131099785;
        public static int ic_folder_fab = 2131099786;
        public static int ic_launcher_background = 2131099787;
        public static int ic_launcher_foreground = 2131099788;
        public static int ic_mail = 2131099789;
        public static int ic_message = 2131099790;
        public static int ic_more = 2131099791;
        public static int ic_note = 2131099792;
        public static int ic_notify_error = 2131099793;
        public static int ic_notify_working = 2131099794;
        public static int ic_pdf = 2131099795;
        public static int ic_phone = 2131099796;
        public static int ic_policy = 2131099797;
        public static int ic_search = 2131099798;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_export = 2131165238;
        public static int action_search = 2131165245;
        public static int end = 2131165306;
        public static int fileManagerRecycler = 2131165309;
        public static int imageView = 2131165327;
        public static int insertDoneCont = 2131165329;
        public static int insertErrorCont = 2131165330;
        public static int insertLoadingCont = 2131165331;
        public static int itemIcon = 2131165334;
        public static int itemText = 2131165335;
        public static int ldText = 2131165340;
        public static int mainButtonPerms = 2131165348;
        public static int mainFabContainer = 2131165349;
        public static int mainFragmentsContainer = 2131165350;
        public static int mainItemDelete = 2131165351;
        public static int mainItemPath = 2131165352;
        public static int mainItemTitle = 2131165353;
        public static int mainOpenButton = 2131165354;
        public static int mainPickType = 2131165355;
        public static int mainRecyclerView = 2131165356;
        public static int menu_policy = 2131165357;
        public static int scButtonBack = 2131165395;
        public static int scButtonMore = 2131165396;
        public static int scImage = 2131165397;
        public static int scName = 2131165398;
        public static int scNestedScroll = 2131165399;
        public static int scOtherContainer = 2131165400;
        public static int scOtherImage = 2131165401;
        public static int scOtherTitle = 2131165402;
        public static int scPatternImage = 2131165403;
        public static int scTelContainer = 2131165404;
        public static int scTelMessage = 2131165405;
        public static int scTelNumber = 2131165406;
        public static int scTelNumberType = 2131165407;
        public static int showErrorParse = 2131165425;
        public static int showItemName = 2131165427;
        public static int showItemPhone = 2131165428;
        public static int showItemPhoto = 2131165429;
        public static int showRecycler = 2131165430;
        public static int start = 2131165443;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131361820;
        public static int contact_other_item = 2131361824;
        public static int contact_tel_item = 2131361825;
        public static int file_recycler_item = 2131361827;
        public static int fragment_filemanager = 2131361828;
        public static int fragment_main = 2131361829;
        public static int fragment_main_item = 2131361830;
        public static int fragment_permission = 2131361831;
        public static int fragment_show = 2131361832;
        public static int fragment_show_blank = 2131361833;
        public static int fragment_show_contact = 2131361834;
        public static int fragment_show_error = 2131361835;
        public static int fragment_show_loading = 2131361836;
        public static int fragment_show_search_empty = 2131361837;
        public static int insertig_window_view = 2131361838;
        public static int loading_dialog_view = 2131361839;
        public static int show_fragment_item = 2131361851;

        private layout() {
        }
    }

    public static final class menu {
        public static int main = 2131427328;
        public static int show_menu = 2131427329;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int back = 2131558429;
        public static int banner = 2131558430;
        public static int birthday = 2131558431;
        public static int cancel = 2131558432;
        public static int close = 2131558433;
        public static int consent_changes_info = 2131558452;
        public static int contact_inserted = 2131558453;
        public static int contact_type_image = 2131558454;
        public static int copied_to_clipboard = 2131558455;
        public static int data_null = 2131558457;
        public static int default_web_client_id = 2131558458;
        public static int del_or_moved = 2131558459;
        public static int delete = 2131558460;
        public static int done = 2131558461;
        public static int e_mail = 2131558462;
        public static int error = 2131558463;
        public static int error_decrypt_file = 2131558464;
        public static int error_message = 2131558465;
        public static int error_not_supported = 2131558466;
        public static int error_sms_intent = 2131558467;
        public static int error_sys_manager_intent = 2131558468;
        public static int exit = 2131558469;
        public static int exit_message = 2131558470;
        public static int explore = 2131558471;
        public static int export_all_contacts = 2131558472;
        public static int export_error = 2131558473;
        public static int export_result = 2131558474;
        public static int export_to = 2131558475;
        public static int export_to_contacts = 2131558476;
        public static int exporting = 2131558477;
        public static int exporting_contacts = 2131558478;
        public static int ext_storage = 2131558479;
        public static int file_explorer = 2131558483;
        public static int file_icon = 2131558484;
        public static int file_unsupp = 2131558485;
        public static int file_unsupp_bot = 2131558486;
        public static int firebase_database_url = 2131558487;
        public static int gcm_defaultSenderId = 2131558488;
        public static int google_api_key = 2131558489;
        public static int google_app_id = 2131558490;
        public static int google_crash_reporting_api_key = 2131558491;
        public static int google_storage_bucket = 2131558492;
        public static int high_res_vcard_desc = 2131558493;
        public static int import_contacts = 2131558494;
        public static int import_error = 2131558495;
        public static int import_no_contacts = 2131558496;
        public static int import_result = 2131558497;
        public static int importing_contacts = 2131558498;
        public static int inserting = 2131558499;
        public static int interstitial = 2131558500;
        public static int low_res_vcard_desc = 2131558501;
        public static int message = 2131558502;
        public static int more = 2131558503;
        public static int no = 2131558507;
        public static int not_supp_file_format = 2131558508;
        public static int note = 2131558509;
        public static int open_file = 2131558517;
        public static int perm_butt_provide = 2131558518;
        public static int perm_text = 2131558519;
        public static int phone_number = 2131558520;
        public static int print = 2131558521;
        public static int profile_image = 2131558522;
        public static int project_id = 2131558523;
        public static int rate_later = 2131558524;
        public static int rate_message = 2131558525;
        public static int rate_no = 2131558526;
        public static int rate_okay = 2131558527;
        public static int rate_title = 2131558528;
        public static int record_added = 2131558529;
        public static int records_num = 2131558530;
        public static int search = 2131558539;
        public static int search_nothing_found = 2131558541;
        public static int share = 2131558542;
        public static int share_email = 2131558543;
        public static int share_name = 2131558544;
        public static int share_number = 2131558545;
        public static int storage_account = 2131558547;
        public static int storage_phone = 2131558548;
        public static int succ_exported = 2131558549;
        public static int to_pdf = 2131558550;
        public static int try_to_export_all_w_o_parsing = 2131558551;
        public static int type_of_vcard = 2131558552;
        public static int use_system_file_manager = 2131558553;
        public static int web_address = 2131558555;
        public static int working = 2131558556;
        public static int yes = 2131558557;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int PopupAnimationStyle = 2131624108;
        public static int ProgressDialogStyle = 2131624109;

        private style() {
        }
    }

    public static final class xml {
        public static int motion_contact_view = 2131755009;
        public static int provider_paths = 2131755010;

        private xml() {
        }
    }
}
