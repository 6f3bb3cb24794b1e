package com.teltario.commonui;

public final class R {
	public static final class color {
		public static final int asus_commonui_blue=0x7f0c003b;
		public static final int asus_commonui_circle_background=0x7f0c0034;
		public static final int asus_commonui_date_picker_text_normal=0x7f0c003f;
		public static final int asus_commonui_numbers_text_color=0x7f0c0039;
		public static final int asus_commonui_transparent_black=0x7f0c003a;
		public static final int asus_commonui_white=0x7f0c0033;
	}
	public static final class dimen {
		public static final int asus_commonui_config_prefDialogWidth=0x7f090138;
		public static final int asus_commonui_date_picker_view_animator_height=0x7f090146;
		public static final int asus_commonui_day_number_select_circle_radius=0x7f090149;
		public static final int asus_commonui_day_number_size=0x7f090150;
		public static final int asus_commonui_min_lock=0x7f090135;
		public static final int asus_commonui_min_swipe=0x7f090133;
		public static final int asus_commonui_min_vert=0x7f090134;
		public static final int asus_commonui_month_day_label_text_size=0x7f090148;
		public static final int asus_commonui_month_label_size=0x7f09014f;
		public static final int asus_commonui_month_list_item_header_height=0x7f090147;
		public static final int asus_commonui_month_select_circle_radius=0x7f09014a;
	}
	public static final class drawable {
		public static final int asus_commonui_ic_menu_share_holo_dark=0x7f02000b;
		public static final int asus_commonui_ic_menu_share_holo_light=0x7f02000c;
	}
	public static final class id {
		public static final int asus_commonui_activity_chooser_view_content=0x7f0d003f;
		public static final int asus_commonui_default_activity_button=0x7f0d0042;
		public static final int asus_commonui_drag_list_item_image=0x7f0d0056;
		public static final int asus_commonui_expand_activities_button=0x7f0d0040;
		public static final int asus_commonui_icon=0x7f0d0045;
		public static final int asus_commonui_image_default=0x7f0d0043;
		public static final int asus_commonui_image_expand=0x7f0d0041;
		public static final int asus_commonui_list_item=0x7f0d0044;
		public static final int asus_commonui_title=0x7f0d0046;
		public static final int drag_list_item_image=0x7f0d010f;
	}
	public static final class integer {
		public static final int asus_commonui_dismiss_animation_duration=0x7f0e0009;
		public static final int asus_commonui_escape_animation_duration=0x7f0e0005;
		public static final int asus_commonui_max_dismiss_velocity=0x7f0e0007;
		public static final int asus_commonui_max_escape_animation_duration=0x7f0e0006;
		public static final int asus_commonui_snap_animation_duration=0x7f0e0008;
		public static final int asus_commonui_swipe_escape_velocity=0x7f0e0004;
		public static final int asus_commonui_swipe_scroll_slop=0x7f0e000a;
	}
	public static final class layout {
		 public static final int asus_commonui_activity_chooser_view =0x7f030001;
		 public static final int asus_commonui_activity_chooser_view_list_item =0x7f030002;
	}
	public static final class string {
		public static final int asus_commonui_activity_chooser_view_see_all=0x7f070145;
		public static final int asus_commonui_activitychooserview_choose_application=0x7f070146;
		public static final int asus_commonui_activitychooserview_choose_application_error=0x7f070147;
		public static final int asus_commonui_day_of_week_label_typeface=0x7f070136;
		public static final int asus_commonui_item_is_selected=0x7f070130;
		public static final int asus_commonui_privacy_policy_url=0x7f070141;
		public static final int asus_commonui_sans_serif=0x7f070135;
		public static final int asus_commonui_shareactionprovider_share_with=0x7f070144;
		public static final int asus_commonui_shareactionprovider_share_with_application=0x7f070143;
		public static final int asus_commonui_terms_of_use_notice_url=0x7f07013f;
	}
	public static final class styleable {
		public static final int[] asus_commonui_ActivityChooserView =  { 0x7f010048, 0x7f010049 };
		public static final int asus_commonui_ActivityChooserView_asusExpandActivityOverflowButtonDrawable = 1;
		public static final int asus_commonui_ActivityChooserView_asusInitialActivityCount = 0;

		public static final int[] AnalogClock = { 
			0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
			0x7f010018, 0x7f010019
		};
		public static final int[] ButteryProgressBar = {
			0x7f010042, 0x7f010043, 0x7f010044
		};
		public static final int ButteryProgressBar_barColor=0;
		public static final int ButteryProgressBar_barHeight=1;
		public static final int ButteryProgressBar_detentWidth=2;
		public static final int[] CircleCover = {
			0x7f010011, 0x7f010012, 0x7f010013
		};
		public static final int[] CircleImgView = {
			0x7f010000, 0x7f01000f, 0x7f010010
		};
		public static final int[] ClearableEditTextLayout = {
			0x7f010045
		};
		public static final int[] CoverIncosView =  {
			0x7f010000, 0x7f010003, 0x7f010004,
			0x7f010005, 0x7f010006, 0x7f010007
		};
		public static final int[] CoverView = {
			0x7f010000, 0x7f010001, 0x7f010002
		};

		public static final int[] FocusArea = {
			0x7f01001a, 0x7f01001b
		};
		public static final int[] GlowPadView =  {
			0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034,
			0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038,
			0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c,
			0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040,
			0x7f010041
		};
		public static final int[] GlowPadViewAlarm = {
			0x010100af, 0x7f010026, 0x7f010027, 0x7f010028,
			0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c,
			0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030
		};
		public static final int[] ImageClock = {
			0x7f010024
		};
		public static final int[] MyFontStyle =new int[] {
			0x7f010025
		};
		public static final int[] PagerTabStrip = {
			0x7f010008, 0x7f010009,  0x7f01000a, 0x7f01000b,
			0x7f01000c, 0x7f01000d, 0x7f01000e
		};
		public static final int[] ProgressView = {
			0x7f01001c, 0x7f01001d
		};
		public static final int[] SwitchView =  {
			0x010100c4, 0x7f01001e, 0x7f01001f, 0x7f010020,
			0x7f010021
		};
		public static final int[] TextClock ={
			0x7f010022, 0x7f010023
		};
	}
}
