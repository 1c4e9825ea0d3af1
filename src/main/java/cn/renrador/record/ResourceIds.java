/*
 * Holds integer resource identifiers, grouped by resource kind into nested holder classes, so code
 * can refer to drawables, layouts, strings and views by constant name.
 */
package cn.renrador.record;

/**
 * <p>
 *     cn.renrador.record.ResourceIds
 *     生成的R文件
 * </p>
 */
public final class ResourceIds {
    public static final class DrawableIds {
        public static final int renrador_bg_note = 2131492978;
    }

    public static final class LayoutIds {
        public static final int renrador_alert_rename = 2130968928;
    }

    /**
     * Each field is a compile-time constant, so Java copies its value into every class that uses
     * it; changing a value means recompiling those callers too.
     */
    public static final class StringIds {
        public static final int renrador_but_confirm = 2131165355;
        public static final int renrador_but_confirm_ext = 2131165356;
        public static final int renrador_cancelling = 2131165357;
        public static final int renrador_permission_request = 2131165359;
        public static final int renrador_record_coding = 2131165360;
        public static final int renrador_record_complete = 2131165361;
        public static final int renrador_record_resistance = 2131165362;
        public static final int renrador_record_saving = 2131165363;
        public static final int renrador_record_start_error = 2131165364;
    }

    /**
     * View identifiers are plain ints; nothing here ties them to a particular layout.
     */
    public static final class ViewIds {
        public static final int editText = 2131559303;
        public static final int msgText = 2131559305;
        public static final int suffixText = 2131559304;
    }
}
