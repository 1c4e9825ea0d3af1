package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.text.Html;

public class DateUtils {
    /** HTML text as plain text. */
    public static String format(String html) {
        return html == null ? "" : Html.fromHtml(html).toString();
    }
}
