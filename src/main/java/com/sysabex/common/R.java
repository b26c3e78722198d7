package com.sysabex.common;

public final class R {
    /**
     * No attributes are declared, so this class has no members.
     */
    public static final class attr {
    }

    public static final class drawable {
        /**
         * The id must match the compiled resource table; change the resource, not this number.
         */
        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        /**
         * The id must match the compiled resource table; change the resource, not this number.
         */
        public static int app_name = 0x7f030000;
    }

    public static final class style {
        /**
         * The ids must match the compiled resource table; change the styles, not these numbers.
         */
        public static int AppBaseTheme = 0x7f040000;
        public static int AppTheme = 0x7f040001;
    }
}
