package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968917;
        public static final int keylines = 2130969211;
        public static final int layout_anchor = 2130969227;
        public static final int layout_anchorGravity = 2130969228;
        public static final int layout_behavior = 2130969229;
        public static final int layout_dodgeInsetEdges = 2130969278;
        public static final int layout_insetEdge = 2130969288;
        public static final int layout_keyline = 2130969289;
        public static final int statusBarBackground = 2130969621;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296362;
        public static final int end = 2131296452;
        public static final int left = 2131296746;
        public static final int none = 2131296830;
        public static final int right = 2131296879;
        public static final int start = 2131296938;
        public static final int top = 2131296986;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131952745;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = {attr.keylines, attr.statusBarBackground};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {16842931, attr.layout_anchor, attr.layout_anchorGravity, attr.layout_behavior, attr.layout_dodgeInsetEdges, attr.layout_insetEdge, attr.layout_keyline};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }
}
