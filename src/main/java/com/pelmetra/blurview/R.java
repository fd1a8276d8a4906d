package com.pelmetra.blurview;

public final class R {
    private R() {}

    public static final class attr {
        public static int backIcon                 = 0x7f040058;
        public static int backIconTint             = 0x7f040059;
        public static int baseColor                = 0x7f04007e;
        public static int blurRadius               = 0x7f04008d;
        public static int buttonBlurRadius         = 0x7f0400ad;
        public static int buttonCornerRadius       = 0x7f0400af;
        public static int buttonIconPadding        = 0x7f0400b3;
        public static int buttonIconSize           = 0x7f0400b4;
        public static int buttonIconTint           = 0x7f0400b5;
        public static int buttonOverlayColor       = 0x7f0400b7;
        public static int buttonTextBold           = 0x7f0400bd;
        public static int buttonTextColorDisabled  = 0x7f0400be;
        public static int buttonTextColorPressed   = 0x7f0400bf;
        public static int centerTitle              = 0x7f0400d6;
        public static int cornerRadius             = 0x7f0401a5;
        public static int downsampleFactor         = 0x7f0401e0;
        public static int menuIcon                 = 0x7f0403d5;
        public static int menuIconTint             = 0x7f0403d6;
        public static int menuText                 = 0x7f0403d7;
        public static int menuTextColor            = 0x7f0403d8;
        public static int overlayColor             = 0x7f040434;
        public static int progressiveBlurRadius    = 0x7f040472;
        public static int progressiveDirection     = 0x7f040473;
        public static int progressiveLayers        = 0x7f040474;
        public static int progressiveOverlayColor  = 0x7f040475;
        public static int showBack                 = 0x7f0404ec;
        public static int solidOffColor            = 0x7f04050f;
        public static int solidOnColor             = 0x7f040510;
        public static int subtitleText             = 0x7f040541;
        public static int subtitleTextColor        = 0x7f040543;
        public static int titleText                = 0x7f0405ef;
        public static int titleTextColor           = 0x7f0405f1;
        public static int useSolidColorMode        = 0x7f04062a;

        private attr() {}
    }

    public static final class drawable {
        public static int ic_add = 0x7f08012e;

        private drawable() {}
    }

    public static final class id {
        public static int bottomToTop = 0x7f0a008e;
        public static int leftToRight = 0x7f0a01c8;
        public static int rightToLeft = 0x7f0a0276;
        public static int topToBottom = 0x7f0a02f8;

        private id() {}
    }

    public static final class styleable {
        private styleable() {}

        public static int[] BlurButtonView = {
            android.R.attr.icon,
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.gravity,
            android.R.attr.text,
            R.attr.buttonBlurRadius,
            R.attr.buttonCornerRadius,
            R.attr.buttonIconPadding,
            R.attr.buttonIconSize,
            R.attr.buttonIconTint,
            R.attr.buttonOverlayColor,
            R.attr.buttonTextBold,
            R.attr.buttonTextColorDisabled,
            R.attr.buttonTextColorPressed
        };
        public static int BlurButtonView_android_icon                = 0;
        public static int BlurButtonView_android_textSize            = 1;
        public static int BlurButtonView_android_textColor           = 2;
        public static int BlurButtonView_android_gravity             = 3;
        public static int BlurButtonView_android_text                = 4;
        public static int BlurButtonView_buttonBlurRadius            = 5;
        public static int BlurButtonView_buttonCornerRadius          = 6;
        public static int BlurButtonView_buttonIconPadding           = 7;
        public static int BlurButtonView_buttonIconSize              = 8;
        public static int BlurButtonView_buttonIconTint              = 9;
        public static int BlurButtonView_buttonOverlayColor          = 10;
        public static int BlurButtonView_buttonTextBold              = 11;
        public static int BlurButtonView_buttonTextColorDisabled     = 12;
        public static int BlurButtonView_buttonTextColorPressed      = 13;

        public static int[] BlurSwitchButtonView = {
            R.attr.baseColor,
            R.attr.solidOffColor,
            R.attr.solidOnColor,
            R.attr.useSolidColorMode
        };
        public static int BlurSwitchButtonView_baseColor           = 0;
        public static int BlurSwitchButtonView_solidOffColor      = 1;
        public static int BlurSwitchButtonView_solidOnColor       = 2;
        public static int BlurSwitchButtonView_useSolidColorMode  = 3;

        public static int[] BlurTitlebarView = {
            R.attr.backIcon,
            R.attr.backIconTint,
            R.attr.centerTitle,
            R.attr.menuIcon,
            R.attr.menuIconTint,
            R.attr.menuText,
            R.attr.menuTextColor,
            R.attr.showBack,
            R.attr.subtitleText,
            R.attr.subtitleTextColor,
            R.attr.titleText,
            R.attr.titleTextColor
        };
        public static int BlurTitlebarView_backIcon            = 0;
        public static int BlurTitlebarView_backIconTint        = 1;
        public static int BlurTitlebarView_centerTitle         = 2;
        public static int BlurTitlebarView_menuIcon            = 3;
        public static int BlurTitlebarView_menuIconTint        = 4;
        public static int BlurTitlebarView_menuText            = 5;
        public static int BlurTitlebarView_menuTextColor       = 6;
        public static int BlurTitlebarView_showBack            = 7;
        public static int BlurTitlebarView_subtitleText        = 8;
        public static int BlurTitlebarView_subtitleTextColor   = 9;
        public static int BlurTitlebarView_titleText           = 10;
        public static int BlurTitlebarView_titleTextColor      = 11;

        public static int[] BlurView = {
            R.attr.blurRadius,
            R.attr.cornerRadius,
            R.attr.downsampleFactor,
            R.attr.overlayColor
        };
        public static int BlurView_blurRadius      = 0;
        public static int BlurView_cornerRadius    = 1;
        public static int BlurView_downsampleFactor = 2;
        public static int BlurView_overlayColor   = 3;

        public static int[] ProgressiveBlurView = {
            R.attr.progressiveBlurRadius,
            R.attr.progressiveDirection,
            R.attr.progressiveLayers,
            R.attr.progressiveOverlayColor
        };
        public static int ProgressiveBlurView_progressiveBlurRadius    = 0;
        public static int ProgressiveBlurView_progressiveDirection     = 1;
        public static int ProgressiveBlurView_progressiveLayers        = 2;
        public static int ProgressiveBlurView_progressiveOverlayColor  = 3;
    }
}
