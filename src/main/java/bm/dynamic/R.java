package bm.dynamic;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int dynamicAnimate = 2130969052;
        public static int dynamicAnimateDuration = 2130969053;
        public static int dynamicBackgroundColorKey = 2130969054;
        public static int dynamicCardBackgroundColorKey = 2130969055;
        public static int dynamicTextColorKey = 2130969057;
        public static int dynamicTintColorKey = 2130969058;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] DynamicColorCardView = { R.attr.dynamicAnimate, R.attr.dynamicAnimateDuration, R.attr.dynamicCardBackgroundColorKey };
        public static int[] DynamicColorImageView = { R.attr.dynamicAnimate, R.attr.dynamicAnimateDuration, R.attr.dynamicTintColorKey };
        public static int[] DynamicColorLinearLayout = { R.attr.dynamicAnimate, R.attr.dynamicAnimateDuration, R.attr.dynamicBackgroundColorKey };
        public static int[] DynamicColorMaterialCardView = { R.attr.dynamicAnimate, R.attr.dynamicAnimateDuration, R.attr.dynamicCardBackgroundColorKey };
        public static int[] DynamicColorRelativeLayout = { R.attr.dynamicAnimate, R.attr.dynamicAnimateDuration, R.attr.dynamicBackgroundColorKey };
        public static int[] DynamicColorTextView = { R.attr.dynamicAnimate, R.attr.dynamicAnimateDuration, R.attr.dynamicTextColorKey };

        public static int DynamicColorCardView_dynamicAnimate = 0;
        public static int DynamicColorCardView_dynamicAnimateDuration = 1;
        public static int DynamicColorCardView_dynamicCardBackgroundColorKey = 2;

        public static int DynamicColorImageView_dynamicAnimate = 0;
        public static int DynamicColorImageView_dynamicAnimateDuration = 1;
        public static int DynamicColorImageView_dynamicTintColorKey = 2;

        public static int DynamicColorLinearLayout_dynamicAnimate = 0;
        public static int DynamicColorLinearLayout_dynamicAnimateDuration = 1;
        public static int DynamicColorLinearLayout_dynamicBackgroundColorKey = 2;

        public static int DynamicColorMaterialCardView_dynamicAnimate = 0;
        public static int DynamicColorMaterialCardView_dynamicAnimateDuration = 1;
        public static int DynamicColorMaterialCardView_dynamicCardBackgroundColorKey = 2;

        public static int DynamicColorRelativeLayout_dynamicAnimate = 0;
        public static int DynamicColorRelativeLayout_dynamicAnimateDuration = 1;
        public static int DynamicColorRelativeLayout_dynamicBackgroundColorKey = 2;

        public static int DynamicColorTextView_dynamicAnimate = 0;
        public static int DynamicColorTextView_dynamicAnimateDuration = 1;
        public static int DynamicColorTextView_dynamicTextColorKey = 2;
    }
}
