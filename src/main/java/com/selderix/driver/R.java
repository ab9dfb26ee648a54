package com.selderix.driver;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int car_drive = 2130771992;
        public static int driver_car_drive = 2130837533;
        public static int driver_wave_hand = 2130771998;
        public static int driver_wheel_spin = 2130771999;
        public static int wave_hand = 2130772016;
        public static int wheel_spin = 2130772017;
    }

    public static final class color {
        private color() {}

        public static int bg_default = 2131034145;
        public static int bg_light = 2131034146;
        public static int bg_surface = 2131034147;
        public static int black = 2131034148;
        public static int brown_bg_light = 2131034155;
        public static int brown_text_dark = 2131034156;
        public static int brown_text_light = 2131034157;
        public static int card_background = 2131034160;
        public static int card_background_light = 2131034161;
        public static int color_cyan = 2131034166;
        public static int color_end_marker = 2131034167;
        public static int color_error_red = 2131034168;
        public static int color_orange_deep = 2131034169;
        public static int color_stamp_red = 2131034170;
        public static int color_star_gold = 2131034171;
        public static int color_star_red = 2131034172;
        public static int color_start_marker = 2131034173;
        public static int cyan_dark = 2131034174;
        public static int cyan_primary = 2131034175;
        public static int divider_color = 2131034218;
        public static int driver_bg_default = 2131034219;
        public static int driver_bg_light = 2131034220;
        public static int driver_bg_surface = 2131034221;
        public static int driver_brown_bg_light = 2131034222;
        public static int driver_brown_text_dark = 2131034223;
        public static int driver_brown_text_light = 2131034224;
        public static int driver_cyan_dark = 2131034225;
        public static int driver_cyan_primary = 2131034226;
        public static int driver_divider_color = 2131034227;
        public static int driver_status_bar_bg = 2131034228;
        public static int driver_status_blue_bg = 2131034229;
        public static int driver_stroke_color = 2131034230;
        public static int driver_text_hint = 2131034231;
        public static int driver_text_primary = 2131034232;
        public static int driver_text_secondary = 2131034233;
        public static int green_accept = 2131034238;
        public static int orange_200 = 2131034894;
        public static int orange_500 = 2131034895;
        public static int orange_700 = 2131034896;
        public static int orange_primary = 2131034897;
        public static int radio_checked_light = 2131034906;
        public static int red_cancel = 2131034907;
        public static int status_bar_bg = 2131034914;
        public static int status_blue = 2131034915;
        public static int status_blue_bg = 2131034916;
        public static int stroke_color = 2131034917;
        public static int text_hint = 2131034924;
        public static int text_on_primary = 2131034925;
        public static int text_primary = 2131034926;
        public static int text_secondary = 2131034927;
        public static int white = 2131034930;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner_btn_bg = 2131165305;
        public static int bg_card_gradient_light = 2131165306;
        public static int bg_gradient_light = 2131165307;
        public static int bg_input_light = 2131165308;
        public static int car_animated = 2131165317;
        public static int chat_bubble_bg = 2131165318;
        public static int distance_progress_driver = 2131165324;
        public static int driver_car_animated = 2131165325;
        public static int driver_chat_bubble_bg = 2131165326;
        public static int driver_ic_check = 2131165327;
        public static int driver_ic_history = 2131165328;
        public static int driver_ic_home = 2131165329;
        public static int driver_ic_launcher_background = 2131165330;
        public static int driver_ic_launcher_foreground = 2131165331;
        public static int driver_ic_profile = 2131165332;
        public static int driver_ic_status_arrived = 2131165333;
        public static int driver_ic_status_cancelled = 2131165334;
        public static int driver_ic_status_confirmed = 2131165335;
        public static int driver_ic_status_en_route = 2131165336;
        public static int driver_ic_status_in_progress = 2131165337;
        public static int driver_ic_status_pending = 2131165338;
        public static int driver_ic_status_pickup = 2131165339;
        public static int driver_ic_status_requested = 2131165340;
        public static int driver_ic_type_cargo = 2131165341;
        public static int driver_ic_type_mixed = 2131165342;
        public static int driver_ic_type_passenger = 2131165343;
        public static int driver_rating_option_bg = 2131165344;
        public static int driver_red_car = 2131165345;
        public static int ic_check = 2131165347;
        public static int ic_history = 2131165350;
        public static int ic_home = 2131165351;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_profile = 2131165362;
        public static int ic_status_arrived = 2131165364;
        public static int ic_status_cancelled = 2131165365;
        public static int ic_status_confirmed = 2131165366;
        public static int ic_status_en_route = 2131165367;
        public static int ic_status_in_progress = 2131165368;
        public static int ic_status_pending = 2131165369;
        public static int ic_status_pickup = 2131165370;
        public static int ic_status_requested = 2131165371;
        public static int ic_type_cargo = 2131165372;
        public static int ic_type_mixed = 2131165373;
        public static int ic_type_passenger = 2131165374;
        public static int ic_vehicle = 2131165375;
        public static int rating_option_bg = 2131165447;
        public static int red_car = 2131165448;
        public static int vehicle_item_background = 2131165452;
    }

    public static final class id {
        private id() {}

        public static int acceptButton = 2131230735;
        public static int acceptOrderButton = 2131230736;
        public static int addVehicleButton = 2131230793;
        public static int arrivedAtStartButton = 2131230804;
        public static int autoOrderRadio = 2131230811;
        public static int backButton = 2131230812;
        public static int bannerActionButton = 2131230813;
        public static int bannerArrow = 2131230814;
        public static int bannerBottomActions = 2131230815;
        public static int bannerCollapseBtn = 2131230816;
        public static int bannerDistanceProgressBar = 2131230817;
        public static int bannerDistanceProgressContainer = 2131230818;
        public static int bannerEndText = 2131230819;
        public static int bannerFareText = 2131230820;
        public static int bannerOrderModeStamp = 2131230821;
        public static int bannerOrderTitle = 2131230822;
        public static int bannerRemainingText = 2131230823;
        public static int bannerRouteText = 2131230824;
        public static int bannerStartText = 2131230825;
        public static int bannerStatusIcon = 2131230826;
        public static int bannerStatusIcon2 = 2131230827;
        public static int bannerStatusText = 2131230828;
        public static int bannerTitle = 2131230829;
        public static int bannerTraveledText = 2131230830;
        public static int bottomButtonLayout = 2131230838;
        public static int bottomNavigation = 2131230839;
        public static int bottomSheet = 2131230840;
        public static int bottomSheetDragHandle = 2131230841;
        public static int brandInput = 2131230846;
        public static int btnSubmitRating = 2131230847;
        public static int cancelButton = 2131230851;
        public static int cancelOrderButton = 2131230852;
        public static int carAnimationView = 2131230854;
        public static int cargoDimText = 2131230855;
        public static int cargoInfoCard = 2131230856;
        public static int cargoWeightText = 2131230857;
        public static int colorInput = 2131230877;
        public static int completeTripButton = 2131230878;
        public static int completedAtText = 2131230879;
        public static int confirmButton = 2131230881;
        public static int confirmPasswordEditText = 2131230882;
        public static int coordinatorLayout = 2131230891;
        public static int countdownTextView = 2131230893;
        public static int createTimeText = 2131230896;
        public static int currentDispatchBadge = 2131230897;
        public static int currentVehicleTextView = 2131230899;
        public static int customRatingInput = 2131230902;
        public static int degreeTextView = 2131230909;
        public static int deleteAccountButton = 2131230910;
        public static int deleteVehicleButton = 2131230911;
        public static int detailButton = 2131230919;
        public static int detailsScrollView = 2131230920;
        public static int dispatchModeRadioGroup = 2131230929;
        public static int distanceText = 2131230930;
        public static int driveToStartButton = 2131230939;
        public static int driverInfoCard = 2131230940;
        public static int driverLicenseEditText = 2131230941;
        public static int driverLicenseText = 2131230942;
        public static int driverNameText = 2131230943;
        public static int driverVehicleTypeText = 2131230944;
        public static int durationText = 2131230946;
        public static int emailCountdownTextView = 2131230954;
        public static int emailEditText = 2131230955;
        public static int emailErrorTextView = 2131230956;
        public static int emailFieldsLayout = 2131230957;
        public static int emailInputLayout = 2131230958;
        public static int emailPhoneEditText = 2131230959;
        public static int emailPhoneErrorTextView = 2131230960;
        public static int emailRadioButton = 2131230961;
        public static int emailVerificationCodeEditText = 2131230962;
        public static int emptyStateTextView = 2131230964;
        public static int endLocation = 2131230966;
        public static int endLocationText = 2131230967;
        public static int fareText = 2131230975;
        public static int fareTextView = 2131230976;
        public static int feeBaseFareText = 2131230977;
        public static int feeCreatedAtText = 2131230978;
        public static int feeOrderIdText = 2131230979;
        public static int feePickupBaseFareText = 2131230980;
        public static int feePickupDistanceFareText = 2131230981;
        public static int feePickupFeeDistanceText = 2131230982;
        public static int feePickupIdleFareText = 2131230983;
        public static int feePickupIdleTimesText = 2131230984;
        public static int feeTotalFareText = 2131230985;
        public static int feeTripFeeMileageText = 2131230986;
        public static int feeTripIdleFareText = 2131230987;
        public static int feeTripIdleTimesText = 2131230988;
        public static int feeTripMileageFareText = 2131230989;
        public static int floatingMessageText = 2131231002;
        public static int getEmailVerificationCodeButton = 2131231007;
        public static int getVerificationCodeButton = 2131231008;
        public static int infoCardView = 2131231033;
        public static int loginButton = 2131231051;
        public static int loginMethodRadioGroup = 2131231052;
        public static int logoutButton = 2131231053;
        public static int manualOrderRadio = 2131231055;
        public static int mapProgressBar = 2131231056;
        public static int mapStatusText = 2131231057;
        public static int mapWebView = 2131231058;
        public static int messageContentText = 2131231085;
        public static int messageInput = 2131231086;
        public static int messageListView = 2131231087;
        public static int messageSection = 2131231088;
        public static int messageSenderText = 2131231089;
        public static int messageTimeText = 2131231090;
        public static int modeIndicator = 2131231093;
        public static int modelInput = 2131231094;
        public static int myLocationButton = 2131231126;
        public static int nameTextView = 2131231127;
        public static int nav_history = 2131231128;
        public static int nav_home = 2131231129;
        public static int nav_order_hall = 2131231130;
        public static int nav_profile = 2131231131;
        public static int nav_vehicle = 2131231132;
        public static int newOrderStamp = 2131231143;
        public static int orderBannerCard = 2131231169;
        public static int orderBannerContainer = 2131231170;
        public static int orderBannerRecyclerView = 2131231171;
        public static int orderDistance = 2131231172;
        public static int orderFare = 2131231173;
        public static int orderHistoryRecyclerView = 2131231174;
        public static int orderId = 2131231175;
        public static int orderIdText = 2131231176;
        public static int orderIdTextView = 2131231177;
        public static int orderInfoLayout = 2131231178;
        public static int orderModeStamp = 2131231179;
        public static int orderModeText = 2131231180;
        public static int orderRecyclerView = 2131231181;
        public static int orderStatus = 2131231182;
        public static int orderStatusText = 2131231183;
        public static int orderTime = 2131231184;
        public static int orderTypeIcon = 2131231185;
        public static int orderTypeText = 2131231186;
        public static int passengerCountText = 2131231196;
        public static int passengerInfoCard = 2131231197;
        public static int passengerNameText = 2131231198;
        public static int passengerPhoneText = 2131231199;
        public static int passwordEditText = 2131231200;
        public static int passwordErrorTextView = 2131231201;
        public static int passwordFieldsLayout = 2131231202;
        public static int passwordInputLayout = 2131231203;
        public static int passwordMatchErrorTextView = 2131231204;
        public static int passwordPhoneErrorTextView = 2131231205;
        public static int passwordRadioButton = 2131231206;
        public static int payedText = 2131231210;
        public static int phoneEditText = 2131231213;
        public static int phoneErrorTextView = 2131231214;
        public static int phoneTextView = 2131231215;
        public static int plateInput = 2131231217;
        public static int ratingHintText = 2131231225;
        public static int ratingOptionsContainer = 2131231226;
        public static int ratingTextView = 2131231227;
        public static int registerButton = 2131231230;
        public static int registerEmailErrorTextView = 2131231231;
        public static int registerMethodRadioGroup = 2131231232;
        public static int remarkText = 2131231233;
        public static int sendMessageButton = 2131231265;
        public static int setCurrentVehicleButton = 2131231266;
        public static int smsFieldsLayout = 2131231277;
        public static int smsPhoneEditText = 2131231278;
        public static int smsPhoneErrorTextView = 2131231279;
        public static int smsRadioButton = 2131231280;
        public static int star1 = 2131231298;
        public static int star2 = 2131231299;
        public static int star3 = 2131231300;
        public static int star4 = 2131231301;
        public static int star5 = 2131231302;
        public static int startLocation = 2131231305;
        public static int startLocationText = 2131231306;
        public static int startServiceButton = 2131231307;
        public static int startTripButton = 2131231309;
        public static int statusTextView = 2131231313;
        public static int swipeRefreshLayout = 2131231319;
        public static int totalIncomeTextView = 2131231357;
        public static int userNameEditText = 2131231372;
        public static int validDatetimeTextView = 2131231373;
        public static int vehicleCountText = 2131231374;
        public static int vehicleInfoText = 2131231375;
        public static int vehiclePlateText = 2131231376;
        public static int vehicleRadioButton = 2131231377;
        public static int vehicleRecyclerView = 2131231378;
        public static int vehicleTypeSpinner = 2131231379;
        public static int vehicleTypeText = 2131231380;
        public static int verificationCodeEditText = 2131231381;
        public static int verificationCodeLayout = 2131231382;
        public static int viewPager = 2131231384;
    }

    public static final class layout {
        private layout() {}

        public static int activity_driver_rating = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_order = 2131427359;
        public static int activity_register = 2131427360;
        public static int dialog_add_vehicle = 2131427377;
        public static int driver_activity_login = 2131427378;
        public static int driver_activity_main = 2131427379;
        public static int driver_activity_register = 2131427380;
        public static int driver_floating_message = 2131427381;
        public static int driver_fragment_history = 2131427382;
        public static int driver_fragment_home = 2131427383;
        public static int driver_fragment_order_history_detail = 2131427384;
        public static int driver_fragment_profile = 2131427385;
        public static int driver_item_message = 2131427386;
        public static int driver_item_order_banner = 2131427387;
        public static int driver_item_order_history = 2131427388;
        public static int floating_message = 2131427389;
        public static int fragment_history = 2131427390;
        public static int fragment_home = 2131427391;
        public static int fragment_order_hall = 2131427392;
        public static int fragment_order_history_detail = 2131427393;
        public static int fragment_profile = 2131427394;
        public static int fragment_vehicle = 2131427395;
        public static int item_message = 2131427396;
        public static int item_order_banner = 2131427397;
        public static int item_order_hall = 2131427398;
        public static int item_order_history = 2131427399;
        public static int item_vehicle = 2131427400;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131558400;
        public static int driver_bottom_nav_menu = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int accept_order_button = 2131755035;
        public static int app_name = 2131755037;
        public static int arrived_at_start_button = 2131755039;
        public static int auto_order_button = 2131755040;
        public static int complete_trip_button = 2131755051;
        public static int drive_to_start_button = 2131755052;
        public static int forgot_password = 2131755058;
        public static int get_verification_code = 2131755059;
        public static int home_title = 2131755061;
        public static int login_button = 2131755064;
        public static int login_title = 2131755065;
        public static int manual_order_button = 2131755082;
        public static int message_button = 2131755105;
        public static int nav_history = 2131755168;
        public static int nav_home = 2131755169;
        public static int nav_order_hall = 2131755170;
        public static int nav_profile = 2131755171;
        public static int nav_vehicle = 2131755172;
        public static int order_hall_title = 2131755173;
        public static int order_history_button = 2131755174;
        public static int order_title = 2131755175;
        public static int password_hint = 2131755176;
        public static int phone_hint = 2131755182;
        public static int profile_button = 2131755183;
        public static int rating_title = 2131755184;
        public static int register_button = 2131755185;
        public static int start_service_button = 2131755192;
        public static int start_trip_button = 2131755193;
        public static int submit_rating_button = 2131755195;
        public static int user_name_hint = 2131755196;
        public static int vehicle_button = 2131755197;
        public static int verification_code_hint = 2131755198;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int DriverAppTheme = 2131820835;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951616;
    }
}
