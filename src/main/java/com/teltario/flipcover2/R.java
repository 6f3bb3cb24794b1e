package com.teltario.flipcover2;

public final class R {
	public static final class styleable {
		public static final int[] AnalogClock = { 
				0x7f010014, 
				0x7f010015, 
				0x7f010016, 
				0x7f010017, 
				0x7f010018,
				0x7f010019 };
		public static final int[] ButteryProgressBar = {
				0x7f010042, 0x7f010043,
				0x7f010044 };
		public static final int[] CircleCover = { 0x7f010011, 0x7f010012,
				0x7f010013 };
		public static final int[] CircleImgView = { 
				0x7f010000,
				0x7f01000f,
				0x7f010010 };
		public static final int[] ClearableEditTextLayout = { 0x7f010045 };
		
		public static final int[] GlowPadView = { 0x7f010031, 0x7f010032,
				0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037,
				0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c,
				0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041 };
		public static final int[] GlowPadViewAlarm = { 0x010100af, 0x7f010026,
				0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b,
				0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030 };
		public static final int[] ImageClock = { 0x7f010024 };
		public static final int[] MyFontStyle = { 0x7f010025 };

		public static final int[] CoverIncosView = { 0x7f010000, 0x7f010003,
				0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007 };
		public static final int[] CoverView = { 0x7f010000, 0x7f010001,
				0x7f010002 };
		public static final int[] PagerTabStrip = { 0x7f010008, 0x7f010009,
				0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e };
		public static final int[] ProgressView = { 0x7f01001c, 0x7f01001d };

		public static final int[] SwitchView = { 0x010100c4, 0x7f01001e,
				0x7f01001f, 0x7f010020, 0x7f010021 };
		public static final int[] asus_commonui_ActivityChooserView = {
				0x7f010048, 0x7f010049 };
		public static final int[] TextClock = { 0x7f010022, 0x7f010023 };
		public static final int[] FocusArea = { 0x7f01001a, 0x7f01001b };
	}
}
