/*
 * Supplies the arrow drawables and text strings for a pull-to-refresh header. A subclass may
 * override either set, with built-in defaults as the fallback. A custom array is used only when it
 * is non-null and has exactly the expected length: five arrow drawables or ten strings. Otherwise
 * the default array, in the same order, is returned.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import com.gartebex.parent.jtjy_app_parent.R;

public abstract class RefreshStyle {
    public int[] getArrowResources() {
        // The custom getter is called up to three times here, so it should return the same array
        // on each call.
        if (getCustomArrowResources() != null && getCustomArrowResources().length == 5) {
            return getCustomArrowResources();
        } else {
            return defaultArrowResources();
        }
    }

    public abstract int[] getCustomArrowResources();

    public int[] getTextResources() {
        if (getCustomTextResources() != null && getCustomTextResources().length == 10
                ) {
            return getCustomTextResources();
        } else {
            return  defaultTextResources();
        }
    }

    public abstract int[] getCustomTextResources();

    private int[] defaultArrowResources() {
        int[] resources = {R.drawable.icon_xw_ptr_arrow,
                R.drawable.icon_xw_ptr_refresh_succeeded,
                R.drawable.icon_xw_ptr_refresh_failed,
                R.drawable.icon_xw_ptr_load_succeeded,
                R.drawable.icon_xw_ptr_load_failed};
        return resources;
    }

    private int[] defaultTextResources() {
        int[] resources = {R.string.xw_ptr_pull_to_refresh,
                R.string.xw_ptr_release_to_refresh,
                R.string.xw_ptr_refreshing,
                R.string.xw_ptr_refresh_succeeded,
                R.string.xw_ptr_refresh_failed,
                R.string.xw_ptr_pull_up_to_load,
                R.string.xw_ptr_release_to_load,
                R.string.xw_ptr_loading,
                R.string.xw_ptr_load_succeeded,
                R.string.xw_ptr_load_failed};
        return resources;
    }
}
