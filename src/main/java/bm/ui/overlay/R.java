package bm.ui.overlay;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int tipsCardBackgroundColor = 2130970087;
        public static int tipsCardRadius = 2130970088;
        public static int tipsElevation = 2130970089;
        public static int tipsStrokeColor = 2130970090;
        public static int tipsStrokeWidth = 2130970091;
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131099688;
        public static int card_default_background = 2131099700;
        public static int card_default_shadow = 2131099701;
        public static int divider_color = 2131099756;
        public static int tips_background_color = 2131100639;
        public static int tips_stroke_color = 2131100640;
        public static int tips_text_color = 2131100641;
        public static int tips_tint_color = 2131100642;
        public static int white = 2131100652;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int card_default_corner_radius = 2131165266;
        public static int card_default_shadow_radius = 2131165267;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int mouse_cursor = 2131231173;
        public static int tips_button_cancel = 2131231294;
        public static int tips_button_confirm = 2131231295;
    }

    public static final class id {
        private id() {
        }

        public static int content_container = 2131362059;
        public static int imageView = 2131362291;
        public static int messageText = 2131362467;
        public static int one_cancel_button = 2131362545;
        public static int one_confirm_button = 2131362546;
        public static int root_layout = 2131362658;
        public static int titleText = 2131362833;
    }

    public static final class layout {
        private layout() {
        }

        public static int tipsext_title = 2131558649;
    }

    public static final class styleable {
        private styleable() {

        }

        public static int[] TipsCardContainer = { R.attr.tipsCardBackgroundColor, R.attr.tipsCardRadius, R.attr.tipsElevation, R.attr.tipsStrokeColor, R.attr.tipsStrokeWidth };

        public static int TipsCardContainer_tipsCardBackgroundColor = 0;
        public static int TipsCardContainer_tipsCardRadius = 1;
        public static int TipsCardContainer_tipsElevation = 2;
        public static int TipsCardContainer_tipsStrokeColor = 3;
        public static int TipsCardContainer_tipsStrokeWidth = 4;
    }
}
