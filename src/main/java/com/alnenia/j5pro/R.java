package com.alnenia.j5pro;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 2131034145;
        public static final int cinza = 2131034162;
        public static final int colorAccent = 2131034163;
        public static final int colorIcon = 2131034164;
        public static final int colorPrimary = 2131034165;
        public static final int colorSecondary = 2131034166;
        public static final int ic_launcher_background = 2131034226;
        public static final int red = 2131034860;
        public static final int white = 2131034875;
    }

    public static final class drawable {
        private drawable() {}

        public static final int amount_button_background = 2131165306;
        public static final int apps = 2131165307;
        public static final int berr = 2131165310;
        public static final int bg_badge = 2131165311;
        public static final int button_connect = 2131165322;
        public static final int button_disconnect = 2131165323;
        public static final int copy_button_background = 2131165344;
        public static final int data_usage_background = 2131165347;
        public static final int developer_card_background = 2131165353;
        public static final int dialog_background = 2131165354;
        public static final int dialog_header_background = 2131165355;
        public static final int divider = 2131165356;
        public static final int divider_white = 2131165357;
        public static final int favicon = 2131165358;
        public static final int floating_window_background = 2131165359;
        public static final int gradient_background = 2131165362;
        public static final int ic_add = 2131165364;
        public static final int ic_back = 2131165366;
        public static final int ic_baseline_article_24 = 2131165367;
        public static final int ic_baseline_delete_forever_24 = 2131165368;
        public static final int ic_close = 2131165371;
        public static final int ic_copy = 2131165372;
        public static final int ic_delete = 2131165373;
        public static final int ic_edit = 2131165374;
        public static final int ic_launcher = 2131165376;
        public static final int ic_launcher_background = 2131165377;
        public static final int ic_launcher_foreground = 2131165378;
        public static final int ic_launcher_round = 2131165379;
        public static final int ic_menu = 2131165383;
        public static final int ic_minimize = 2131165384;
        public static final int ic_more = 2131165385;
        public static final int ic_notification = 2131165390;
        public static final int ic_resize_corner = 2131165391;
        public static final int ic_tutup = 2131165393;
        public static final int ic_vpn_power = 2131165394;
        public static final int icon_circle_background = 2131165395;
        public static final int modern_button_close = 2131165418;
        public static final int modern_button_gradient = 2131165419;
        public static final int modern_button_menu = 2131165420;
        public static final int modern_button_minimize = 2131165421;
        public static final int spinner_background = 2131165472;
        public static final int status_background = 2131165473;
        public static final int tab_button_selected = 2131165474;
        public static final int tab_button_unselected = 2131165475;
        public static final int tethering_info_background = 2131165477;
    }

    public static final class id {
        private id() {}

        public static final int actions_row = 2131230789;
        public static final int activity_settingsLinearLayout = 2131230791;
        public static final int adView = 2131230792;
        public static final int add_profile = 2131230794;
        public static final int amount1000 = 2131230802;
        public static final int amount10000 = 2131230803;
        public static final int amount3000 = 2131230804;
        public static final int amount5000 = 2131230805;
        public static final int appLogo = 2131230810;
        public static final int appNameText = 2131230811;
        public static final int app_toolbar = 2131230812;
        public static final int backButton = 2131230820;
        public static final int backButtonContact = 2131230821;
        public static final int backButtonInfo = 2131230822;
        public static final int backButtonLogs = 2131230823;
        public static final int backButtonSupport = 2131230824;
        public static final int bar_left_actions = 2131230825;
        public static final int cancel_button = 2131230846;
        public static final int clearLog = 2131230860;
        public static final int clearconfig = 2131230862;
        public static final int cleardata = 2131230863;
        public static final int clearlogs = 2131230864;
        public static final int closeButton = 2131230869;
        public static final int configSpinner = 2131230873;
        public static final int config_file_name = 2131230874;
        public static final int config_msg = 2131230875;
        public static final int config_msg_input = 2131230876;
        public static final int connection_mode_group = 2131230878;
        public static final int copyAllLog = 2131230886;
        public static final int copyLogsButton = 2131230887;
        public static final int dataUsageLayout = 2131230897;
        public static final int direct_mode = 2131230914;
        public static final int disable_tcp_delay = 2131230919;
        public static final int downloadData = 2131230921;
        public static final int drawer_layout = 2131230930;
        public static final int enable_dns = 2131230940;
        public static final int enable_notification = 2131230941;
        public static final int enable_sshcompress = 2131230942;
        public static final int enable_thetering = 2131230943;
        public static final int enable_thetering_root = 2131230944;
        public static final int enable_udp = 2131230945;
        public static final int enable_wakelock = 2131230946;
        public static final int exit_app = 2131230952;
        public static final int exitlog = 2131230953;
        public static final int export_config_button = 2131230956;
        public static final int export_file = 2131230957;
        public static final int export_toolbar = 2131230958;
        public static final int filter_apps_configure = 2131230964;
        public static final int forcestop = 2131230973;
        public static final int import_file = 2131231001;
        public static final int input_dns_1 = 2131231005;
        public static final int input_dns_2 = 2131231006;
        public static final int input_udp = 2131231007;
        public static final int iv_delete = 2131231013;
        public static final int iv_edit = 2131231014;
        public static final int j5ServiceText = 2131231015;
        public static final int list_item_logsLinearLayout = 2131231029;
        public static final int lock_config = 2131231030;
        public static final int lock_config_settings = 2131231031;
        public static final int lock_config_validate = 2131231032;
        public static final int lock_login_edit = 2131231033;
        public static final int lock_only_mobile_data = 2131231034;
        public static final int log_text = 2131231035;
        public static final int logsText = 2131231036;
        public static final int mainInterface = 2131231038;
        public static final int menuButton = 2131231065;
        public static final int menuContact = 2131231066;
        public static final int menuContainer = 2131231067;
        public static final int menuInfo = 2131231068;
        public static final int menuLogs = 2131231069;
        public static final int menuSettings = 2131231070;
        public static final int menuSupport = 2131231071;
        public static final int minimize = 2131231075;
        public static final int minimizeButton = 2131231076;
        public static final int minimizeButtonContact = 2131231077;
        public static final int minimizeButtonInfo = 2131231078;
        public static final int minimizeButtonLogs = 2131231079;
        public static final int minimizeButtonSupport = 2131231080;
        public static final int mode_extra_container = 2131231081;
        public static final int modo_http = 2131231082;
        public static final int modo_https = 2131231083;
        public static final int nav_headerAppVersion = 2131231115;
        public static final int openvpn_app_icon = 2131231137;
        public static final int openvpn_app_name = 2131231138;
        public static final int openvpn_app_selected = 2131231139;
        public static final int openvpn_default_allow = 2131231140;
        public static final int openvpn_default_allow_text = 2131231141;
        public static final int payload_after_tls = 2131231154;
        public static final int payload_input = 2131231155;
        public static final int payload_layout = 2131231156;
        public static final int profile_card = 2131231164;
        public static final int profile_name = 2131231165;
        public static final int profile_name_input = 2131231166;
        public static final int profile_recycler_view = 2131231167;
        public static final int profile_ssh_server = 2131231168;
        public static final int proxyConfigText = 2131231171;
        public static final int proxy_layout = 2131231172;
        public static final int proxy_server_input = 2131231173;
        public static final int recyclerLog = 2131231177;
        public static final int save_button = 2131231185;
        public static final int selection_indicator = 2131231222;
        public static final int set_tls_version = 2131231224;
        public static final int settings = 2131231225;
        public static final int settings_toolbar = 2131231226;
        public static final int show_logs = 2131231233;
        public static final int sni_input = 2131231242;
        public static final int sni_layout = 2131231243;
        public static final int ssh_server_input = 2131231256;
        public static final int statsDownload = 2131231264;
        public static final int statsProtocol1 = 2131231265;
        public static final int statsServer = 2131231266;
        public static final int statsStatus = 2131231267;
        public static final int statsUpload = 2131231268;
        public static final int statsVerified = 2131231269;
        public static final int status = 2131231270;
        public static final int telegramCard1 = 2131231290;
        public static final int telegramCard2 = 2131231291;
        public static final int tetheringInfoLayout = 2131231292;
        public static final int tetheringIpText = 2131231293;
        public static final int tetheringPortText = 2131231294;
        public static final int textLog = 2131231298;
        public static final int toggleButton = 2131231318;
        public static final int tv_extra = 2131231330;
        public static final int tv_mode = 2131231331;
        public static final int uploadData = 2131231336;
        public static final int user_pass_input = 2131231338;
        public static final int validity_date_input = 2131231339;
        public static final int vpn_fab = 2131231349;
        public static final int websiteCard = 2131231350;
        public static final int whatsappCard = 2131231352;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_appsettings = 2131427356;
        public static final int activity_logs = 2131427357;
        public static final int activity_main = 2131427358;
        public static final int dialog_profile = 2131427378;
        public static final int empty = 2131427380;
        public static final int export_config = 2131427381;
        public static final int floating_vpn_window = 2131427382;
        public static final int fragment_allowed_app = 2131427383;
        public static final int item_log = 2131427384;
        public static final int item_profile = 2131427385;
        public static final int layout_allowed_app_row = 2131427386;
        public static final int list_item_log_drawer = 2131427387;
        public static final int menu_selection = 2131427407;
        public static final int nav_header = 2131427440;
        public static final int tab_contact = 2131427452;
        public static final int tab_logs = 2131427453;
        public static final int tab_statistics = 2131427454;
        public static final int tab_support = 2131427455;
        public static final int toolbar_main = 2131427456;
    }

    public static final class menu {
        private menu() {}

        public static final int logs_menu = 2131558400;
        public static final int main_menu = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {}

        public static final int pdnsd_conf = 2131755009;
        public static final int pdnsd_local = 2131755010;
    }

    public static final class string {
        private string() {}

        public static final int about = 2131820571;
        public static final int about_subtile = 2131820572;
        public static final int about_text = 2131820573;
        public static final int about_text2 = 2131820574;
        public static final int about_text3 = 2131820575;
        public static final int ad_thanks_1 = 2131820576;
        public static final int ad_thanks_2 = 2131820577;
        public static final int ad_thanks_3 = 2131820578;
        public static final int ad_thanks_4 = 2131820579;
        public static final int ad_thanks_5 = 2131820580;
        public static final int app_mobile_info = 2131820582;
        public static final int app_name = 2131820583;
        public static final int app_no_longer_exists = 2131820584;
        public static final int autenticating_public_key = 2131820586;
        public static final int block_by_config_author = 2131820587;
        public static final int cancel = 2131820594;
        public static final int clear_logs = 2131820598;
        public static final int cleared_logs = 2131820600;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131820602;
        public static final int config_msg = 2131820621;
        public static final int config_msg_input = 2131820622;
        public static final int confirm = 2131820623;
        public static final int connected = 2131820624;
        public static final int connected_notification = 2131820625;
        public static final int connection_options = 2131820626;
        public static final int delete = 2131820629;
        public static final int developed_by = 2131820630;
        public static final int disable_tcp_delay = 2131820631;
        public static final int disconnected = 2131820632;
        public static final int disconnected_log = 2131820633;
        public static final int disconnected_notification = 2131820634;
        public static final int dns_settings = 2131820635;
        public static final int edit = 2131820636;
        public static final int empty_configs = 2131820637;
        public static final int empty_configs_export = 2131820638;
        public static final int empty_login = 2131820639;
        public static final int enable_dns = 2131820640;
        public static final int enable_notifications = 2131820641;
        public static final int enable_ssh_compress = 2131820642;
        public static final int enable_tethering = 2131820643;
        public static final int enable_tethering_root = 2131820644;
        public static final int enable_udp = 2131820645;
        public static final int enable_wakelock = 2131820646;
        public static final int enabled_ssh_compress = 2131820647;
        public static final int erro_save_file = 2131820648;
        public static final int error_date_selected_invalid = 2131820650;
        public static final int error_file_config_incompatible = 2131820651;
        public static final int error_request_permission = 2131820653;
        public static final int exit = 2131820654;
        public static final int export_conf = 2131820655;
        public static final int export_config_lock = 2131820656;
        public static final int export_config_lock_login = 2131820657;
        public static final int export_config_lock_settings = 2131820658;
        public static final int export_file = 2131820659;
        public static final int export_file_name = 2131820660;
        public static final int export_file_name_set = 2131820661;
        public static final int export_sucess = 2131820662;
        public static final int failed_build_vpn = 2131820666;
        public static final int file_config_incompatible = 2131820670;
        public static final int file_validate_end = 2131820671;
        public static final int filename_empty = 2131820672;
        public static final int filter_apps_configure = 2131820673;
        public static final int filter_apps_loading = 2131820674;
        public static final int force_stop = 2131820675;
        public static final int gcm_defaultSenderId = 2131820676;
        public static final int google_api_key = 2131820677;
        public static final int google_app_id = 2131820678;
        public static final int google_crash_reporting_api_key = 2131820679;
        public static final int google_storage_bucket = 2131820680;
        public static final int hostpot_error = 2131820683;
        public static final int hostpot_isOFF = 2131820684;
        public static final int import_file = 2131820686;
        public static final int import_file_error = 2131820687;
        public static final int import_file_sucess = 2131820688;
        public static final int import_sucess = 2131820689;
        public static final int injeting = 2131820690;
        public static final int is_direct_mode = 2131820691;
        public static final int local_ip = 2131820693;
        public static final int local_ip_error = 2131820694;
        public static final int login_error = 2131820695;
        public static final int method_connection = 2131820734;
        public static final int minimize = 2131820735;
        public static final int network_dns = 2131820801;
        public static final int network_ipv6 = 2131820802;
        public static final int network_ipv6_2 = 2131820803;
        public static final int no_allowed_app = 2131820804;
        public static final int no_network = 2131820805;
        public static final int no_value = 2131820806;
        public static final int no_vpn_support_image = 2131820807;
        public static final int ok = 2131820815;
        public static final int only_disconnected = 2131820816;
        public static final int only_mobile_data = 2131820817;
        public static final int only_mobile_data_toast = 2131820818;
        public static final int only_play_store = 2131820819;
        public static final int open_app_firts = 2131820820;
        public static final int operation_failed = 2131820821;
        public static final int other_settings = 2131820822;
        public static final int payload = 2131820828;
        public static final int payload_after_tls = 2131820829;
        public static final int please_wait = 2131820830;
        public static final int please_wait_trying = 2131820831;
        public static final int project_id = 2131820832;
        public static final int proxy_remote = 2131820833;
        public static final int request_permission_ok = 2131820834;
        public static final int reset_app_config = 2131820835;
        public static final int reset_app_config_title = 2131820836;
        public static final int reset_app_data = 2131820837;
        public static final int reset_app_title = 2131820838;
        public static final int reset_app_txt = 2131820839;
        public static final int save_file_msg = 2131820847;
        public static final int save_file_ok = 2131820848;
        public static final int save_file_share = 2131820849;
        public static final int save_file_title = 2131820850;
        public static final int server_message = 2131820855;
        public static final int serverproxy = 2131820856;
        public static final int serverssh = 2131820857;
        public static final int service_connect_server = 2131820858;
        public static final int set_validate_date = 2131820859;
        public static final int settings = 2131820860;
        public static final int show_logs_start = 2131820861;
        public static final int sni = 2131820864;
        public static final int start = 2131820865;
        public static final int start_msg_text = 2131820866;
        public static final int start_msg_title = 2131820867;
        public static final int starting = 2131820868;
        public static final int starting_notification = 2131820869;
        public static final int starting_tunnel_service = 2131820870;
        public static final int state_add_routes = 2131820871;
        public static final int state_assign_ip = 2131820872;
        public static final int state_auth = 2131820873;
        public static final int state_auth_failed = 2131820874;
        public static final int state_auth_pending = 2131820875;
        public static final int state_auth_success = 2131820876;
        public static final int state_connected_txt = 2131820877;
        public static final int state_connecting = 2131820878;
        public static final int state_disconnected = 2131820879;
        public static final int state_get_config = 2131820880;
        public static final int state_no_internet = 2131820881;
        public static final int state_nonetwork = 2131820882;
        public static final int state_noprocess = 2131820883;
        public static final int state_proxy_inject = 2131820884;
        public static final int state_proxy_running = 2131820885;
        public static final int state_reconnecting = 2131820886;
        public static final int state_resolve = 2131820887;
        public static final int state_starting = 2131820888;
        public static final int state_stopping = 2131820889;
        public static final int state_tcp_connect = 2131820890;
        public static final int state_user_vpn_password = 2131820891;
        public static final int state_user_vpn_password_cancelled = 2131820892;
        public static final int state_user_vpn_permission = 2131820893;
        public static final int state_user_vpn_permission_cancelled = 2131820894;
        public static final int state_wait = 2131820895;
        public static final int state_waitconnectretry = 2131820896;
        public static final int stop = 2131820898;
        public static final int stopping = 2131820899;
        public static final int tethering_info = 2131820900;
        public static final int tethering_ip = 2131820901;
        public static final int tethering_port = 2131820902;
        public static final int tethering_root_enable = 2131820903;
        public static final int tethering_root_not_avaliable = 2131820904;
        public static final int tethering_root_stoppped = 2131820905;
        public static final int tethering_settings = 2131820906;
        public static final int tethering_stopped = 2131820907;
        public static final int title_filter_apps = 2131820908;
        public static final int tls_settings = 2131820909;
        public static final int tls_version = 2131820910;
        public static final int tls_version_title = 2131820911;
        public static final int type_dns_1 = 2131820912;
        public static final int type_dns_2 = 2131820913;
        public static final int type_udp = 2131820914;
        public static final int udp_settings = 2131820915;
        public static final int unknown_state = 2131820916;
        public static final int userandpass = 2131820917;
        public static final int validating_acess = 2131820918;
        public static final int vpn_added_apps = 2131820919;
        public static final int vpn_allow_radio = 2131820920;
        public static final int vpn_destroyed = 2131820921;
        public static final int vpn_disallow_radio = 2131820922;
        public static final int vpn_estabilished = 2131820923;
        public static final int vpn_excluded_apps = 2131820924;
        public static final int wakelock_disabled = 2131820925;
        public static final int wakelock_enabled = 2131820926;
    }

    public static final class style {
        private style() {}

        public static final int AlertDialogTheme = 2131886082;
        public static final int DATE_DIALOG_THEME = 2131886366;
        public static final int Theme_MoNa = 2131886700;
        public static final int Theme_SecondVPNLite = 2131886701;
        public static final int Theme_Transparent = 2131886702;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 2132017154;
    }
}
