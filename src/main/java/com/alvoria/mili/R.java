package com.alvoria.mili;

public final class R {
	public static final class styleable {
		//@formatter:off
		public static final int[] KXBottomTabHost = { 
			2130771992 ,2130771993 ,2130771994 ,2130771995
		};
		public static final int KXBottomTabHost_selector = 0;
		public static final int KXBottomTabHost_seperator = 1;
		public static final int KXBottomTabHost_normal = 2;
		public static final int KXBottomTabHost_selectorMoveUp = 3;
		//@formatter:on

		public static final int[] MaxWidthLinearLayout = { 2130771989 };
		public static final int MaxWidthLinearLayout_maxWidth = 0;

		public static final int[] HorizontalSlider = { 2130771990, 2130771991 };
		public static final int HorizontalSlider_snapBounce = 0;
		public static final int HorizontalSlider_withShadow = 1;

		public static final int[] RoundedCornersImage = { 2130771988 };
		public static final int RoundedCornersImage_cornerRadius = 0;

		public static final int[] KXImageSwitcher = { 2130772006 };
		public static final int KXImageSwitcher_src = 0;

		public static final int[] KxProgressBar = {2130771996,2130771997,2130771998,2130771999,2130772000,2130772001};
		public static final int KxProgressBar_duration = 0;
		public static final int KxProgressBar_animation_time = 1;
		public static final int KxProgressBar_circle_color = 2;
		public static final int KxProgressBar_space = 3;
		public static final int KxProgressBar_small_diameter = 4;
		public static final int KxProgressBar_big_diameter = 5;

		public static final int[] Pulltoshow={2130772002};
		public static final int Pulltoshow_pulledviewid = 0;

		public static final int[] ColoredCircleImage = { 2130772003, 2130772004, 2130772005 };
		public static final int ColoredCircleImage_circle_bg_color = 0;
		public static final int ColoredCircleImage_bg_radius = 1;
		public static final int ColoredCircleImage_image_radius = 2;
		
		public static final int[] YesnoQuestion = {
		    2130772007,2130772008,2130772009,
		    2130772010,2130772011 ,2130772012 ,
		    2130772013 ,2130772014 ,2130772015,
		    2130772016 ,2130772017
		};
		public static final int YesnoQuestion_txt_maxlength = 0;
		public static final int YesnoQuestion_main_margintop = 1;
		public static final int YesnoQuestion_main_paddingTopBottom = 2;
		public static final int YesnoQuestion_btnslayout_margintop = 3;
		public static final int YesnoQuestion_main_padding = 4;
		public static final int YesnoQuestion_arraw_marginright = 5;
		public static final int YesnoQuestion_margin_between_buttons = 6;
		public static final int YesnoQuestion_btns_minWidth = 7;
		public static final int YesnoQuestion_confirmString = 8;
		public static final int YesnoQuestion_cancelString = 9;
		public static final int YesnoQuestion_questionString = 10;
		
		public static final int[] FlipImageView = {
		    2130772026,2130772027,2130772028,
		    2130772029,2130772030,2130772031
		};
		public static final int FlipImageView_isAnimated = 0;
		public static final int FlipImageView_isFlipped = 1;
		public static final int FlipImageView_flipDrawable = 2;
		public static final int FlipImageView_flipDuration = 3;
		public static final int FlipImageView_flipInterpolator = 4;
		public static final int FlipImageView_flipRotations = 5;
		
		public static final int[] FixedGridLayout = {
	        2130772018,2130772019,2130772020 ,
	    	2130772021 ,2130772022 ,2130772023 ,
	    	2130772024 ,2130772025
	    };
		public static final int FixedGridLayout_cellWidth = 0;
		public static final int FixedGridLayout_cellHeight = 1;
		public static final int FixedGridLayout_spaceX = 2;
		public static final int FixedGridLayout_spaceY = 3;
		public static final int FixedGridLayout_fillDrawable = 4;
		public static final int FixedGridLayout_fillWidth = 5;
		public static final int FixedGridLayout_extraMarginBottom = 6;
        public static final int FixedGridLayout_fillHeight = 7;
		
		public static final int[] ViewPagerIndicator = {2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037};
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
		
		public static final int[] PullToRefresh = { 
			2130771968,
			2130771969, 
			2130771970, 
			2130771971,
			2130771972, 
			2130771973,
			2130771974,
			2130771975, 
			2130771976,
			2130771977,
			2130771978,
			2130771979,
			2130771980,
			2130771981, 
			2130771982, 
			2130771983,
			2130771984, 
			2130771985, 
			2130771986, 
		};
		public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
		public static final int PullToRefresh_ptrHeaderBackground = 1;
		public static final int PullToRefresh_ptrHeaderTextColor = 2;
		public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
		public static final int PullToRefresh_ptrMode = 4;
		public static final int PullToRefresh_ptrShowIndicator = 5;
		public static final int PullToRefresh_ptrDrawable = 6;
		public static final int PullToRefresh_ptrDrawableStart = 7;
		public static final int PullToRefresh_ptrDrawableEnd = 8;
		public static final int PullToRefresh_ptrOverScroll = 9;
		public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
		public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
		public static final int PullToRefresh_ptrAnimationStyle = 12;
		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
		public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
		public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
		public static final int PullToRefresh_ptrAdapterViewBackground = 16;
		public static final int PullToRefresh_ptrDrawableTop = 17;
		public static final int PullToRefresh_ptrDrawableBottom = 18;
		public static final int[] CustomTabPageIndicator = {2130772042, 2130772043, 2130772044};
		public static final int CustomTabPageIndicator_divider = 0;
		public static final int CustomTabPageIndicator_showDividers = 1;
		public static final int CustomTabPageIndicator_dividerPadding = 2;

		public static final int[] pagedview = { 2130771987 };
		public static final int pagedview_overscroll = 0;

	}

	public static final class style {
		public static final int AlertDialogCenter = 2131296327;
		public static final int AppTheme = 2131296321;
		public static final int ChattingUIAvatarFrom = 2131296313;
		public static final int ChattingUIAvatarTo = 2131296314;
		public static final int ChattingUIContent = 2131296317;
		public static final int ChattingUIText = 2131296315;
		public static final int ChattingUIWordCount = 2131296312;
		public static final int KXStyleTabButton = 2131296307;
		public static final int CustomTabPageIndicator = 2131296323;
		public static final int CustomTabPageIndicator_Text = 2131296324;
		public static final int TabPagerIndicatorTheme = 2131296322;
		public static final int TextAppearance_TabPageIndicator = 2131296339;
		public static final int Theme_PageIndicatorDefaults = 2131296336;
		public static final int Widget = 2131296337;
		public static final int Widget_IconPageIndicator = 2131296340;
		public static final int Widget_TabPageIndicator = 2131296338;
		public static final int MiliAnimation = 2131296318;
		public static final int MiliAnimation_Activity = 2131296319;
		public static final int MiliAnimation_Dialog = 2131296320;
		public static final int ChattingUISplit = 2131296316;

		public static final int MiliText = 2131296331;
		public static final int MiliText_Middle = 2131296332;
		public static final int MiliText_Btn = 2131296333;
		public static final int MyCheckBox = 2131296330;
		public static final int MiliSectionText = 2131296334;
		public static final int MMEditText = 2131296308;

		public static final int b1 = 2131296266;
		public static final int b2 = 2131296267;
		public static final int b3 = 2131296268;
		public static final int b41 = 2131296269;
		public static final int b5 = 2131296270;
		public static final int b6 = 2131296271;
		public static final int b7 = 2131296272;

		public static final int dg2 = 2131296274;
		public static final int DialogTheme = 2131296325;
		public static final int DialogTransparentBkg = 2131296329;
		public static final int MMButton = 2131296309;
		public static final int MMSendButton = 2131296310;
		public static final int MMFooter = 2131296311;
		public static final int WaitingAlertDialog = 2131296326;
		public static final int comment = 2131296306;
		public static final int dg1 = 2131296273;
		public static final int dg12_33 = 2131296292;
		public static final int dg12_66 = 2131296293;
		public static final int dg12_99 = 2131296294;
		public static final int dg14_33 = 2131296291;
		public static final int dg14_66 = 2131296290;
		public static final int dg16_33 = 2131296282;
		public static final int dg16_66 = 2131296283;
		public static final int dg16_99 = 2131296284;
		public static final int dg18_33 = 2131296288;
		public static final int dg18_66 = 2131296285;
		public static final int dg18_99 = 2131296289;
		public static final int dg18_black = 2131296286;
		public static final int dg20_33 = 2131296287;
		public static final int dg3 = 2131296275;
		public static final int dg4 = 2131296276;
		public static final int dg5 = 2131296277;
		public static final int dg6 = 2131296278;
		public static final int dg7 = 2131296279;
		public static final int dg8 = 2131296280;
		public static final int dg9 = 2131296281;
		public static final int progressBarMiliDime = 2131296328;
				
		public static final int w1 = 2131296256;
		public static final int w2 = 2131296257;
		public static final int w3 = 2131296258;
		public static final int w16 = 2131296259;
		public static final int w4 = 2131296260;
		public static final int w5 = 2131296261;
		public static final int w12 = 2131296262;
		public static final int w10 = 2131296263;
		public static final int w8 = 2131296264;
		public static final int w9 = 2131296265;
		
		public static final int red_guide = 2131296302;
		public static final int red_score = 2131296304;
		public static final int selfDialog = 2131296335;
		public static final int white1 = 2131296301;
		public static final int setting_text = 2131296305;
		public static final int login_register = 2131296303;
		public static final int lg1 = 2131296295;
		public static final int lg2 = 2131296296;
		public static final int lg3 = 2131296297;
		public static final int lg5 = 2131296298;
		public static final int lg6 = 2131296299;
		public static final int lg7 = 2131296300;
	}

	public static final class string {
		public static final int smiley_panel_def = 2131558400;
		public static final int smiley_panel_emoji = 2131558401;
		public static final int chatting_send = 2131558402;
		public static final int chatting_view_more = 2131558403;
		public static final int app_name = 2131558404;
		public static final int menu_settings = 2131558405;
		public static final int searchLabel = 2131558406;
		public static final int searchHint = 2131558407;
		public static final int mobile_tip = 2131558408;
		public static final int info_tip = 2131558409;
		public static final int btn_get_valide = 2131558410;
		public static final int submit = 2131558411;
		public static final int action_cancel = 2131558412;
		public static final int action_confirm = 2131558413;
		public static final int complete = 2131558414;
		public static final int action_use = 2131558415;
		public static final int publish = 2131558416;
		public static final int send = 2131558417;
		public static final int republish = 2131558418;
		public static final int show_publish_title = 2131558419;
		public static final int show_notification_title = 2131558420;
		public static final int show_final_title = 2131558421;
		public static final int friend_suggest_list_title = 2131558422;
		public static final int show_bidding_list_title = 2131558423;
		public static final int save = 2131558424;
		public static final int category = 2131558425;
		public static final int create_poi = 2131558426;
		public static final int personal_info = 2131558427;
		public static final int validation_id = 2131558428;
		public static final int validation_phone = 2131558429;
		public static final int login = 2131558430;
		public static final int findfriends = 2131558431;
		public static final int profile_edit = 2131558432;
		public static final int invite = 2131558433;
		public static final int show_list_title = 2131558434;
		public static final int setting = 2131558435;
		public static final int setting_message = 2131558436;
		public static final int setting_feedback = 2131558437;
		public static final int setting_help = 2131558438;
		public static final int setting_blacklist = 2131558439;
		public static final int title_add_invite_friend = 2131558440;
		public static final int message = 2131558441;
		public static final int object = 2131558442;
		public static final int publish_title = 2131558443;
		public static final int price_set = 2131558444;
		public static final int alert_message_asklogin = 2131558445;
		public static final int pull_to_refresh_pull_label = 2131558446;
		public static final int pull_to_refresh_refreshing_label = 2131558448;
		public static final int pull_to_refresh_release_label = 2131558447;
		public static final int pull_to_refresh_from_bottom_pull_label = 2131558449;
		public static final int pull_to_refresh_from_bottom_refreshing_label = 2131558451;
		public static final int pull_to_refresh_from_bottom_release_label = 2131558450;
		public static final int unbind = 2131558452;
		public static final int gaoji = 2131558453;
		public static final int gaoji_filter = 2131558454;
		public static final int mili_chat_title = 2131558455;
		public static final int he = 2131558456;
		public static final int she = 2131558457;
		public static final int today = 2131558458;
		public static final int back = 2131558459;
		public static final int ok = 2131558460;
		public static final int cancel = 2131558461;
		public static final int yes = 2131558462;
		public static final int no = 2131558463;
		public static final int good = 2131558464;
		public static final int sdcard_error = 2131558465;
		public static final int no_network = 2131558466;
		public static final int unsupport_network = 2131558467;
		public static final int response_err_network = 2131558468;
		public static final int response_err = 2131558469;
		public static final int start_dataerr = 2131558470;
		public static final int logined_other_device = 2131558471;
		public static final int friend_none = 2131558472;
		public static final int paint_title = 2131558473;
		public static final int profile_release_to_refresh = 2131558474;
		public static final int release_to_refresh = 2131558475;
		public static final int msg_status_received = 2131558476;
		public static final int msg_status_read = 2131558477;
		public static final int my_location_title = 2131558478;
		public static final int title_select_city = 2131558479;
		public static final int title_select_user = 2131558480;
		public static final int title_action_refresh = 2131558481;
		public static final int title_invite_friend = 2131558482;
		public static final int title_ranking = 2131558483;
		public static final int quite_app_ask_msg = 2131558484;
		public static final int action_yes = 2131558485;
		public static final int action_no = 2131558486;
		public static final int save_image_succ = 2131558487;
		public static final int local_image_album_name = 2131558488;
		public static final int perfect_info_tips_none_logo = 2131558489;
		public static final int perfect_info_tips_none_name = 2131558490;
		public static final int perfect_info_tips_none_phoneNum = 2131558491;
		public static final int perfect_info_tips_none_phoneCaptcha = 2131558492;
		public static final int perfect_info_tips_none_birthday = 2131558493;
		public static final int perfect_info_tips_none_position = 2131558494;
		public static final int perfect_info_tips_none_career = 2131558495;
		public static final int perfect_info_tips_none_orgnization = 2131558496;
		public static final int format_invite_sms_title = 2131558497;
		public static final int format_invite_sms_content = 2131558498;
		public static final int item_sale_group = 2131558499;
		public static final int group_sale_tip_title = 2131558500;
		public static final int group_sale_rule_1 = 2131558501;
		public static final int group_sale_rule_2 = 2131558502;
		public static final int group_sale_rule_3 = 2131558503;
		public static final int group_sale_can_not_change_price = 2131558504;
		public static final int daren = 2131558505;
		public static final int next = 2131558506;
        public static final int umeng_common_action_info_exist = 2131558507;
        public static final int umeng_common_info_interrupt = 2131558508;
        public static final int umeng_common_action_pause = 2131558509;
        public static final int umeng_common_action_continue = 2131558510;
        public static final int umeng_common_action_cancel = 2131558511;
        public static final int umeng_common_download_notification_prefix = 2131558512;
        public static final int umeng_common_start_download_notification = 2131558513;
        public static final int umeng_common_start_patch_notification = 2131558514;
        public static final int umeng_common_network_break_alert = 2131558515;
        public static final int umeng_common_download_failed = 2131558516;
        public static final int umeng_common_download_finish = 2131558517;
        public static final int umeng_common_patch_finish = 2131558518;
        public static final int UMBreak_Network = 2131558519;
        public static final int UMUpdateTitle = 2131558520;
        public static final int UMNewVersion = 2131558521;
        public static final int UMUpdateContent = 2131558522;
        public static final int UMUpdateSize = 2131558523;
        public static final int UMTargetSize = 2131558524;
        public static final int UMGprsCondition = 2131558525;
        public static final int UMUpdateNow = 2131558526;
        public static final int UMAppUpdate = 2131558527;
        public static final int UMNotNow = 2131558528;
        public static final int UMIgnore = 2131558529;
        public static final int UMToast_IsUpdating = 2131558530;
        public static final int UMDialog_InstallAPK = 2131558531;
	}

	public static final class raw {
		public static final int beep = 2131034112;
		public static final int pinyin = 2131034113;
		public static final int test_image = 2131034114;
	}
}
