package br.com.peltemex.play;

public final class R {

    private R()
    {
    }

    public static final class color {

        private color()
        {
        }

        public static int peltemex_navy = 2131099734;

        public static int peltemex_purple = 2131099737;

        public static int peltemex_green = 2131099732;

        public static int peltemex_red = 2131099738;

        public static int peltemex_teal = 2131099741;

        public static int peltemex_surface = 2131099739;

        public static int peltemex_surface_soft = 2131099740;

        public static int peltemex_border = 2131099731;

        public static int peltemex_text = 2131099742;

        public static int peltemex_muted = 2131099733;

        public static int peltemex_panel = 2131099735;

        public static int peltemex_progress_track = 2131099736;

    }

    public static final class drawable {

        private drawable()
        {
        }

        public static int button_primary = 2131230807;

        public static int button_secondary = 2131230808;

        public static int code_box = 2131230809;

        public static int ic_cloud_download = 2131230897;

        public static int ic_play_ready = 2131230898;

        public static int ic_tv_signal = 2131230899;

        public static int input_box = 2131230900;

        public static int logo_peltemex = 2131230901;

        public static int logo_peltemex_icon = 2131230902;

        public static int logo_peltemex_white = 2131230903;

        public static int panel_card = 2131230917;

        public static int player_background = 2131230918;

        public static int progress_horizontal = 2131230919;

        public static int splash_background = 2131230920;

        public static int status_pill = 2131230921;

        public static int tv_banner = 2131230925;

    }

    public static final class mipmap {

        private mipmap()
        {
        }

        public static int ic_launcher = 2131623936;

    }

    public static final class style {

        private style()
        {
        }

        public static int Theme_PeltemexPlay = 2131820847;

        public static int Theme_PeltemexPlay_Splash = 2131820848;

    }

    public static final class xml {

        private xml()
        {
        }

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int device_admin = 2131951618;

        public static int overlay_accessibility_service = 2131951619;

        public static int update_paths = 2131951620;

    }

    public static final class id {

        private id()
        {
        }

        public static int baseUrlInput = 2131361878;

        public static int clearCacheButton = 2131361903;

        public static int codeText = 2131361906;

        public static int deviceStatusText = 2131361922;

        public static int diagnosticText = 2131361923;

        public static int helpText = 2131362013;

        public static int kioskButton = 2131362035;

        public static int launcherButton = 2131362036;

        public static int launcherStatusText = 2131362037;

        public static int loadingContent = 2131362046;

        public static int loadingDetailText = 2131362047;

        public static int loadingGlobalLabel = 2131362048;

        public static int loadingIcon = 2131362049;

        public static int loadingMediaBytesText = 2131362050;

        public static int loadingMediaProgress = 2131362051;

        public static int loadingMediaText = 2131362052;

        public static int loadingPercentText = 2131362053;

        public static int loadingProgress = 2131362054;

        public static int loadingStatusText = 2131362055;

        public static int loadingTitleText = 2131362056;

        public static int logo = 2131362057;

        public static int mediaHost = 2131362060;

        public static int networkStatusText = 2131362067;

        public static int overlayAccessibilityButton = 2131362082;

        public static int overlayModeButton = 2131362083;

        public static int overlayPauseButton = 2131362084;

        public static int overlayPermissionButton = 2131362085;

        public static int overlayStatusText = 2131362086;

        public static int pairingContent = 2131362089;

        public static int pinInput = 2131362096;

        public static int playerRoot = 2131362097;

        public static int retryButton = 2131362107;

        public static int saveButton = 2131362112;

        public static int serverStatusText = 2131362129;

        public static int stateDetailText = 2131362155;

        public static int stateGlobalLabel = 2131362156;

        public static int stateIcon = 2131362157;

        public static int stateMediaBytesText = 2131362158;

        public static int stateMediaProgress = 2131362159;

        public static int stateMediaText = 2131362160;

        public static int statePanel = 2131362161;

        public static int statePercentText = 2131362162;

        public static int stateProgress = 2131362163;

        public static int stateRetryButton = 2131362164;

        public static int stateText = 2131362165;

        public static int stateTitleText = 2131362166;

        public static int statusText = 2131362169;

        public static int syncNowButton = 2131362176;

        public static int titleText = 2131362199;

        public static int unpairButton = 2131362209;

        public static int updateButton = 2131362211;

        public static int updateProgress = 2131362212;

        public static int updateStatusText = 2131362213;

    }

    public static final class layout {

        private layout()
        {
        }

        public static int activity_admin_settings = 2131558428;

        public static int activity_pairing = 2131558429;

        public static int activity_player = 2131558430;

    }

    public static final class plurals {

        private plurals()
        {
        }

        public static int loading_ready_media_count = 2131689474;

    }

    public static final class string {

        private string()
        {
        }

        public static int action_clear_cache = 2131755035;

        public static int action_dedicated_mode = 2131755036;

        public static int action_retry = 2131755037;

        public static int action_save = 2131755038;

        public static int action_sync = 2131755039;

        public static int action_unpair = 2131755040;

        public static int admin_pin = 2131755041;

        public static int admin_pin_hint = 2131755042;

        public static int admin_server_url = 2131755043;

        public static int admin_settings_title = 2131755044;

        public static int app_name = 2131755046;

        public static int code_error = 2131755054;

        public static int code_off = 2131755055;

        public static int code_placeholder = 2131755056;

        public static int connect_screen = 2131755057;

        public static int device_connected = 2131755058;

        public static int device_waiting = 2131755059;

        public static int download_in_progress = 2131755060;

        public static int empty_playlist = 2131755061;

        public static int empty_playlist_detail = 2131755062;

        public static int error_media_message = 2131755063;

        public static int error_media_title = 2131755064;

        public static int error_no_internet_message = 2131755065;

        public static int error_no_internet_title = 2131755066;

        public static int error_server_message = 2131755067;

        public static int error_server_title = 2131755068;

        public static int error_storage_message = 2131755069;

        public static int error_storage_title = 2131755070;

        public static int launcher_active = 2131755123;

        public static int launcher_available = 2131755124;

        public static int launcher_button_configure = 2131755125;

        public static int launcher_button_select = 2131755126;

        public static int launcher_explanation = 2131755127;

        public static int launcher_first_choose = 2131755128;

        public static int launcher_first_later = 2131755129;

        public static int launcher_first_message = 2131755130;

        public static int launcher_first_not_selected = 2131755131;

        public static int launcher_first_success = 2131755132;

        public static int launcher_first_title = 2131755133;

        public static int launcher_first_unavailable = 2131755134;

        public static int launcher_request_title = 2131755135;

        public static int launcher_section = 2131755136;

        public static int launcher_unavailable = 2131755137;

        public static int loading_activating = 2131755138;

        public static int loading_bytes = 2131755139;

        public static int loading_checking = 2131755140;

        public static int loading_global_label = 2131755141;

        public static int loading_interrupted = 2131755142;

        public static int loading_media_position = 2131755143;

        public static int loading_no_media = 2131755144;

        public static int loading_ready_position = 2131755145;

        public static int loading_retrying = 2131755146;

        public static int loading_stage_activate = 2131755147;

        public static int loading_stage_check = 2131755148;

        public static int loading_stage_connection = 2131755149;

        public static int loading_stage_playlist = 2131755150;

        public static int loading_steps = 2131755151;

        public static int loading_success = 2131755152;

        public static int loading_success_detail = 2131755153;

        public static int loading_title = 2131755154;

        public static int loading_verifying = 2131755155;

        public static int media_from_cache = 2131755156;

        public static int network_check = 2131755157;

        public static int network_checking = 2131755158;

        public static int network_connected = 2131755159;

        public static int network_offline = 2131755160;

        public static int network_online = 2131755161;

        public static int offline_mode_message = 2131755162;

        public static int offline_mode_title = 2131755163;

        public static int overlay_accessibility_button = 2131755164;

        public static int overlay_accessibility_description = 2131755165;

        public static int overlay_accessibility_label = 2131755166;

        public static int overlay_continue_button = 2131755167;

        public static int overlay_disable_button = 2131755168;

        public static int overlay_disable_confirm = 2131755169;

        public static int overlay_disabled_message = 2131755170;

        public static int overlay_enable_button = 2131755171;

        public static int overlay_enable_explanation = 2131755172;

        public static int overlay_enable_title = 2131755173;

        public static int overlay_enabled_message = 2131755174;

        public static int overlay_notification_channel = 2131755175;

        public static int overlay_notification_maintenance = 2131755176;

        public static int overlay_notification_stop = 2131755177;

        public static int overlay_notification_text = 2131755178;

        public static int overlay_notification_title = 2131755179;

        public static int overlay_pause_button = 2131755180;

        public static int overlay_paused_message = 2131755181;

        public static int overlay_permission_button = 2131755182;

        public static int overlay_permission_unavailable = 2131755183;

        public static int overlay_ready_message = 2131755184;

        public static int overlay_restricted_settings_help = 2131755185;

        public static int overlay_section = 2131755186;

        public static int overlay_section_explanation = 2131755187;

        public static int pairing_code_expired = 2131755188;

        public static int pairing_code_failed = 2131755189;

        public static int pairing_code_label = 2131755190;

        public static int pairing_code_renewing = 2131755191;

        public static int pairing_connecting = 2131755192;

        public static int pairing_eyebrow = 2131755193;

        public static int pairing_help = 2131755194;

        public static int pairing_invalid_help = 2131755195;

        public static int pairing_invalid_response = 2131755196;

        public static int pairing_step_one = 2131755197;

        public static int pairing_step_three = 2131755198;

        public static int pairing_step_two = 2131755199;

        public static int pairing_storage_failed = 2131755200;

        public static int pairing_storage_help = 2131755201;

        public static int pairing_subtitle = 2131755202;

        public static int pairing_success_next = 2131755203;

        public static int pairing_success_title = 2131755204;

        public static int pairing_title = 2131755205;

        public static int pairing_waiting = 2131755206;

        public static int preparing_content = 2131755207;

        public static int progress_percent = 2131755208;

        public static int progress_zero = 2131755209;

        public static int server_checking = 2131755211;

        public static int server_online = 2131755212;

        public static int server_unavailable = 2131755213;

        public static int server_waiting = 2131755214;

        public static int update_available = 2131755216;

        public static int update_check_button = 2131755217;

        public static int update_checking = 2131755218;

        public static int update_download_confirm = 2131755219;

        public static int update_downloading = 2131755220;

        public static int update_explanation = 2131755221;

        public static int update_failed = 2131755222;

        public static int update_install_confirm = 2131755223;

        public static int update_latest = 2131755224;

        public static int update_ready = 2131755225;

        public static int update_section = 2131755226;

        public static int update_unknown_sources = 2131755227;

    }

}
