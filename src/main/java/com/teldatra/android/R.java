package com.teldatra.android;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int pulse_ring_1 = 0x7f01002c;
        public static int pulse_ring_2 = 0x7f01002d;

        private anim() {
        }
    }

    public static final class color {
        public static int background_dark = 0x7f05001d;
        public static int background_light = 0x7f050020;
        public static int bottom_sheet_handle = 0x7f050023;
        public static int brand_blue = 0x7f050024;
        public static int brand_dark = 0x7f050025;
        public static int brand_gold = 0x7f050026;
        public static int brand_green = 0x7f050027;
        public static int brand_green_transparent = 0x7f050028;
        public static int brand_on_surface = 0x7f050029;
        public static int brand_rose = 0x7f05002a;
        public static int brand_surface = 0x7f05002b;
        public static int brand_teal = 0x7f05002c;
        public static int card_dark = 0x7f050037;
        public static int card_light = 0x7f050038;
        public static int card_stroke_default = 0x7f050039;
        public static int chip_bg_checked = 0x7f05003e;
        public static int chip_bg_default = 0x7f05003f;
        public static int divider = 0x7f05006a;
        public static int divider_dark = 0x7f05006b;
        public static int divider_light = 0x7f05006c;
        public static int glass_stroke = 0x7f050071;
        public static int glass_surface = 0x7f050072;
        public static int login_bg_end = 0x7f050075;
        public static int login_bg_start = 0x7f050076;
        public static int login_blob_blue = 0x7f050077;
        public static int login_blob_green = 0x7f050078;
        public static int on_surface_dark = 0x7f050306;
        public static int on_surface_light = 0x7f050307;
        public static int protocol_chip_text = 0x7f050310;
        public static int section_header = 0x7f050317;
        public static int section_header_dark = 0x7f050318;
        public static int section_header_light = 0x7f050319;
        public static int status_connected_bg = 0x7f05031a;
        public static int status_connected_fg = 0x7f05031b;
        public static int status_connecting_bg = 0x7f05031c;
        public static int status_connecting_fg = 0x7f05031d;
        public static int status_failed_bg = 0x7f05031e;
        public static int status_failed_fg = 0x7f05031f;
        public static int status_pill_bg = 0x7f050320;
        public static int status_pill_text = 0x7f050321;
        public static int surface_dark = 0x7f050322;
        public static int surface_light = 0x7f050323;
        public static int text_field_stroke = 0x7f05032a;
        public static int text_field_stroke_focused = 0x7f05032b;
        public static int text_field_stroke_selector = 0x7f05032c;
        public static int text_primary = 0x7f05032d;
        public static int text_secondary = 0x7f05032e;
        public static int text_secondary_dark = 0x7f05032f;
        public static int text_secondary_light = 0x7f050330;

        private color() {
        }
    }

    public static final class dimen {
        public static int connect_button_size = 0x7f06005d;
        public static int connect_container_size = 0x7f06005e;
        public static int connect_duration_size = 0x7f06005f;
        public static int connect_icon_padding = 0x7f060060;
        public static int connect_ring_size = 0x7f060061;
        public static int connect_status_size = 0x7f060062;
        public static int home_card_padding = 0x7f0600a0;
        public static int home_card_radius = 0x7f0600a1;
        public static int home_horizontal_margin = 0x7f0600a2;
        public static int home_logo_width = 0x7f0600a3;
        public static int login_body_size = 0x7f0600a7;
        public static int login_button_height = 0x7f0600a8;
        public static int login_card_padding = 0x7f0600a9;
        public static int login_card_radius = 0x7f0600aa;
        public static int login_field_radius = 0x7f0600ab;
        public static int login_title_size = 0x7f0600ac;
        public static int logo_height = 0x7f0600ad;
        public static int logo_top_margin = 0x7f0600ae;
        public static int logo_width = 0x7f0600af;
        public static int protocol_chip_height = 0x7f060327;
        public static int protocol_chip_radius = 0x7f060328;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_accent_strip = 0x7f070079;
        public static int bg_badge = 0x7f07007a;
        public static int bg_blob_blue = 0x7f07007b;
        public static int bg_blob_green = 0x7f07007c;
        public static int bg_bottom_sheet = 0x7f07007d;
        public static int bg_bottom_sheet_handle = 0x7f07007e;
        public static int bg_chip_pill = 0x7f07007f;
        public static int bg_connect_circle = 0x7f070080;
        public static int bg_connect_circle_connected = 0x7f070081;
        public static int bg_connect_circle_disconnected = 0x7f070082;
        public static int bg_connect_ring = 0x7f070083;
        public static int bg_connect_ring_animated = 0x7f070084;
        public static int bg_connect_ring_connected = 0x7f070085;
        public static int bg_connect_ring_disconnected = 0x7f070086;
        public static int bg_connect_ring_static = 0x7f070087;
        public static int bg_glass_card = 0x7f070088;
        public static int bg_gradient = 0x7f070089;
        public static int bg_icon_bubble = 0x7f07008a;
        public static int bg_login_aurora = 0x7f07008b;
        public static int bg_logo_circle = 0x7f07008c;
        public static int bg_logo_gradient = 0x7f07008d;
        public static int bg_privacy_contact = 0x7f07008e;
        public static int bg_protocol_chip = 0x7f07008f;
        public static int bg_status_pill = 0x7f070090;
        public static int bg_surface_card = 0x7f070091;
        public static int ic_account = 0x7f07009f;
        public static int ic_arrow_back = 0x7f0700a0;
        public static int ic_bolt = 0x7f0700a2;
        public static int ic_check = 0x7f0700a9;
        public static int ic_chevron_right = 0x7f0700aa;
        public static int ic_info = 0x7f0700ad;
        public static int ic_language = 0x7f0700af;
        public static int ic_launcher_background = 0x7f0700b0;
        public static int ic_launcher_foreground = 0x7f0700b1;
        public static int ic_license = 0x7f0700b2;
        public static int ic_lock = 0x7f0700b3;
        public static int ic_more = 0x7f0700b7;
        public static int ic_power = 0x7f0700bc;
        public static int ic_privacy = 0x7f0700bd;
        public static int ic_settings = 0x7f0700bf;
        public static int ic_shield_check = 0x7f0700c0;
        public static int ic_stat_vpn = 0x7f0700c1;
        public static int ic_theme = 0x7f0700c2;
        public static int ic_user = 0x7f0700c3;
        public static int ic_vpn_vietnam = 0x7f0700c4;
        public static int img_logo = 0x7f0700c5;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_lang_en = 0x7f08003e;
        public static int action_lang_vi = 0x7f08003f;
        public static int action_language = 0x7f080040;
        public static int action_logout = 0x7f080041;
        public static int badgePackageCount = 0x7f08005b;
        public static int blobBlue = 0x7f080061;
        public static int blobBlueBottom = 0x7f080062;
        public static int blobGreen = 0x7f080063;
        public static int bottomBar = 0x7f080066;
        public static int btnLogin = 0x7f08006b;
        public static int btnLogout = 0x7f08006c;
        public static int btnPower = 0x7f08006d;
        public static int btnRefresh = 0x7f08006e;
        public static int btnSettings = 0x7f08006f;
        public static int cardLogin = 0x7f080074;
        public static int cardPackageInfo = 0x7f080075;
        public static int cardServer = 0x7f080076;
        public static int connectButtonContainer = 0x7f08008c;
        public static int connectRing = 0x7f08008d;
        public static int flipper = 0x7f0800d5;
        public static int homeScroll = 0x7f0800e8;
        public static int imgBrand = 0x7f0800f1;
        public static int imgHomeLogo = 0x7f0800f2;
        public static int imgSelected = 0x7f0800f3;
        public static int inputPassword = 0x7f0800f8;
        public static int inputUsername = 0x7f0800f9;
        public static int layoutPassword = 0x7f080102;
        public static int layoutUsername = 0x7f080103;
        public static int loginScroll = 0x7f08010c;
        public static int privacyContainer = 0x7f08017e;
        public static int progressLogin = 0x7f08017f;
        public static int progressServers = 0x7f080180;
        public static int protocolCard = 0x7f080183;
        public static int pulseRing1 = 0x7f080184;
        public static int pulseRing2 = 0x7f080185;
        public static int pulseRing3 = 0x7f080186;
        public static int radioProtocol = 0x7f080188;
        public static int rdoVless = 0x7f08018a;
        public static int rdoWireguard = 0x7f08018b;
        public static int settingAbout = 0x7f0801ac;
        public static int settingAccount = 0x7f0801ad;
        public static int settingLanguage = 0x7f0801ae;
        public static int settingLicenses = 0x7f0801af;
        public static int settingPrivacy = 0x7f0801b0;
        public static int settingTheme = 0x7f0801b1;
        public static int switchTheme = 0x7f0801d8;
        public static int toolbarPrivacy = 0x7f0801fc;
        public static int topBar = 0x7f0801fe;
        public static int txtBrandTagline = 0x7f080209;
        public static int txtConnectionDuration = 0x7f08020a;
        public static int txtExpiry = 0x7f08020b;
        public static int txtHint = 0x7f08020c;
        public static int txtLanguageValue = 0x7f08020d;
        public static int txtLoginHint = 0x7f08020e;
        public static int txtName = 0x7f08020f;
        public static int txtNoPackage = 0x7f080210;
        public static int txtPackageBadge = 0x7f080211;
        public static int txtPackageCount = 0x7f080212;
        public static int txtSelectedServer = 0x7f080213;
        public static int txtSelectedServerPackage = 0x7f080214;
        public static int txtStatus = 0x7f080215;
        public static int txtThemeValue = 0x7f080216;
        public static int txtVersion = 0x7f080217;
        public static int txtVlessEmpty = 0x7f080218;
        public static int txtVlessSection = 0x7f080219;
        public static int txtWgEmpty = 0x7f08021a;
        public static int txtWgSection = 0x7f08021b;
        public static int vlessContainer = 0x7f08022a;
        public static int wireguardContainer = 0x7f08022c;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int item_server = 0x7f0b002f;
        public static int view_home = 0x7f0b006d;
        public static int view_login = 0x7f0b006e;
        public static int view_privacy_policy = 0x7f0b006f;
        public static int view_server_selection = 0x7f0b0070;
        public static int view_settings = 0x7f0b0071;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_description = 0x7f10001b;
        public static int about_version = 0x7f10001c;
        public static int app_name = 0x7f10001e;
        public static int cancel = 0x7f10002d;
        public static int connect = 0x7f100032;
        public static int connection_duration = 0x7f100033;
        public static int data_safety_no_data_collected_summary = 0x7f100034;
        public static int data_safety_shared_email = 0x7f100035;
        public static int data_safety_shared_name = 0x7f100036;
        public static int data_safety_user_choice_deletion = 0x7f100037;
        public static int dialog_select_language = 0x7f100038;
        public static int dialog_select_theme = 0x7f100039;
        public static int disconnect = 0x7f10003a;
        public static int expiry_date = 0x7f10003d;
        public static int language = 0x7f100044;
        public static int language_english = 0x7f100045;
        public static int language_short_en = 0x7f100046;
        public static int language_short_vi = 0x7f100047;
        public static int language_vietnamese = 0x7f100048;
        public static int login = 0x7f100049;
        public static int login_failed = 0x7f10004a;
        public static int login_subtitle = 0x7f10004b;
        public static int login_tagline = 0x7f10004c;
        public static int login_title = 0x7f10004d;
        public static int login_trust_fast = 0x7f10004e;
        public static int login_trust_zero_log = 0x7f10004f;
        public static int logout = 0x7f100050;
        public static int no_package = 0x7f1000b5;
        public static int no_service_package = 0x7f1000b6;
        public static int no_vless_servers = 0x7f1000b7;
        public static int no_wireguard_servers = 0x7f1000b8;
        public static int notification_channel_desc = 0x7f1000b9;
        public static int notification_channel_vpn = 0x7f1000ba;
        public static int notification_channel_vpn_desc = 0x7f1000bb;
        public static int notification_channel_wireguard = 0x7f1000bc;
        public static int packages_count = 0x7f1000bd;
        public static int packages_count_one = 0x7f1000be;
        public static int password = 0x7f1000bf;
        public static int play_full_description = 0x7f1000c5;
        public static int play_short_description = 0x7f1000c6;
        public static int power_connect = 0x7f1000c7;
        public static int power_disconnect = 0x7f1000c8;
        public static int privacy_commitment_body = 0x7f1000c9;
        public static int privacy_commitment_title = 0x7f1000ca;
        public static int privacy_contact_email = 0x7f1000cb;
        public static int privacy_contact_phone = 0x7f1000cc;
        public static int privacy_contact_website = 0x7f1000cd;
        public static int privacy_footer = 0x7f1000ce;
        public static int privacy_header_subtitle = 0x7f1000cf;
        public static int privacy_header_title = 0x7f1000d0;
        public static int privacy_intro = 0x7f1000d1;
        public static int privacy_section_10_body = 0x7f1000d2;
        public static int privacy_section_10_title = 0x7f1000d3;
        public static int privacy_section_11_item_1 = 0x7f1000d4;
        public static int privacy_section_11_item_2 = 0x7f1000d5;
        public static int privacy_section_11_item_3 = 0x7f1000d6;
        public static int privacy_section_11_item_4 = 0x7f1000d7;
        public static int privacy_section_11_item_5 = 0x7f1000d8;
        public static int privacy_section_11_title = 0x7f1000d9;
        public static int privacy_section_1_body = 0x7f1000da;
        public static int privacy_section_1_footer = 0x7f1000db;
        public static int privacy_section_1_item_1 = 0x7f1000dc;
        public static int privacy_section_1_item_2 = 0x7f1000dd;
        public static int privacy_section_1_item_3 = 0x7f1000de;
        public static int privacy_section_1_title = 0x7f1000df;
        public static int privacy_section_2_body = 0x7f1000e0;
        public static int privacy_section_2_title = 0x7f1000e1;
        public static int privacy_section_3_body = 0x7f1000e2;
        public static int privacy_section_3_item_1 = 0x7f1000e3;
        public static int privacy_section_3_item_2 = 0x7f1000e4;
        public static int privacy_section_3_title = 0x7f1000e5;
        public static int privacy_section_4_body = 0x7f1000e6;
        public static int privacy_section_4_title = 0x7f1000e7;
        public static int privacy_section_5_body = 0x7f1000e8;
        public static int privacy_section_5_item_1 = 0x7f1000e9;
        public static int privacy_section_5_item_2 = 0x7f1000ea;
        public static int privacy_section_5_title = 0x7f1000eb;
        public static int privacy_section_6_body = 0x7f1000ec;
        public static int privacy_section_6_title = 0x7f1000ed;
        public static int privacy_section_7_body = 0x7f1000ee;
        public static int privacy_section_7_title = 0x7f1000ef;
        public static int privacy_section_8_body = 0x7f1000f0;
        public static int privacy_section_8_title = 0x7f1000f1;
        public static int privacy_section_9_body = 0x7f1000f2;
        public static int privacy_section_9_title = 0x7f1000f3;
        public static int privacy_title = 0x7f1000f4;
        public static int protocol = 0x7f1000f5;
        public static int protocol_switch_disconnect_hint = 0x7f1000f6;
        public static int refresh = 0x7f1000f7;
        public static int select_server_title = 0x7f1000fc;
        public static int selected_server = 0x7f1000fd;
        public static int server_package_label = 0x7f1000fe;
        public static int server_title = 0x7f1000ff;
        public static int servers = 0x7f100100;
        public static int servers_updated = 0x7f100101;
        public static int settings = 0x7f100102;
        public static int settings_about = 0x7f100103;
        public static int settings_about_app = 0x7f100104;
        public static int settings_account_info = 0x7f100105;
        public static int settings_account_support = 0x7f100106;
        public static int settings_appearance = 0x7f100107;
        public static int settings_licenses = 0x7f100108;
        public static int settings_privacy = 0x7f100109;
        public static int settings_theme = 0x7f10010a;
        public static int settings_theme_dark = 0x7f10010b;
        public static int settings_theme_dark_summary = 0x7f10010c;
        public static int settings_theme_light = 0x7f10010d;
        public static int settings_theme_light_summary = 0x7f10010e;
        public static int settings_theme_system = 0x7f10010f;
        public static int settings_theme_system_summary = 0x7f100110;
        public static int settings_theme_title = 0x7f100111;
        public static int status_connect_failed = 0x7f100115;
        public static int status_connected = 0x7f100116;
        public static int status_connecting = 0x7f100117;
        public static int status_disconnected = 0x7f100118;
        public static int status_idle = 0x7f100119;
        public static int status_request_disconnect = 0x7f10011a;
        public static int status_servers_loaded = 0x7f10011b;
        public static int status_servers_loading = 0x7f10011c;
        public static int status_short_connected = 0x7f10011d;
        public static int status_short_connecting = 0x7f10011e;
        public static int status_short_disconnected = 0x7f10011f;
        public static int status_short_failed = 0x7f100120;
        public static int status_short_idle = 0x7f100121;
        public static int status_short_loaded = 0x7f100122;
        public static int status_short_loading = 0x7f100123;
        public static int status_short_permission_denied = 0x7f100124;
        public static int status_vpn_permission_denied = 0x7f100125;
        public static int toast_enter_credentials = 0x7f100126;
        public static int toast_select_server = 0x7f100127;
        public static int username = 0x7f100128;
        public static int vless = 0x7f100129;
        public static int vless_section_format = 0x7f10012a;
        public static int vpn_background_hint = 0x7f10012b;
        public static int vpn_error_core_missing = 0x7f10012c;
        public static int vpn_error_core_start = 0x7f10012d;
        public static int vpn_error_invalid_config = 0x7f10012e;
        public static int vpn_error_missing_reality = 0x7f10012f;
        public static int vpn_error_tun = 0x7f100130;
        public static int vpn_error_tun2socks = 0x7f100131;
        public static int vpn_error_wireguard_in_service = 0x7f100132;
        public static int wg_error_bad_config = 0x7f100133;
        public static int wg_error_bad_key = 0x7f100134;
        public static int wg_error_dns = 0x7f100135;
        public static int wg_error_endpoint = 0x7f100136;
        public static int wg_error_native_lib = 0x7f100137;
        public static int wg_error_permission = 0x7f100138;
        public static int wg_error_rtp_multiplexer = 0x7f100139;
        public static int wg_error_socket = 0x7f10013a;
        public static int wireguard = 0x7f10013b;
        public static int wireguard_section_format = 0x7f10013c;

        private string() {
        }
    }

    public static final class style {
        public static int PrivacyBody = 0x7f110144;
        public static int PrivacyBullet = 0x7f110145;
        public static int PrivacyContactBox = 0x7f110146;
        public static int PrivacySectionTitle = 0x7f110147;
        public static int ShapeAppearance_VPNClient_BottomSheet = 0x7f110184;
        public static int TextAppearance_VpnToolbarTitle = 0x7f11020d;
        public static int Theme_VPNClientAndroid = 0x7f110277;
        public static int Theme_VPNClientAndroid_BottomSheet = 0x7f110278;
        public static int Theme_VPNClientAndroid_Dark = 0x7f110279;
        public static int Theme_VPNClientAndroid_Light = 0x7f11027a;
        public static int Widget_VPNClient_BottomSheet = 0x7f110466;
        public static int Widget_VPNClient_Button_TextButton = 0x7f110467;
        public static int Widget_VPNClient_TextInputLayout = 0x7f110468;

        private style() {
        }
    }

}
