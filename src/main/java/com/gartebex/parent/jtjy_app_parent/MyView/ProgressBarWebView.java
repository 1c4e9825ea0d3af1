/*
 * A WebView that shows page-load progress in a thin horizontal bar added as its own child. The bar
 * has absolute coordinates and is moved to the current scroll position on every scroll, so it
 * stays at the top of the visible area. The chrome client shows and updates it while loading and
 * hides it at 100. Zoom with built-in controls is enabled.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.gartebex.parent.jtjy_app_parent.R;

public class ProgressBarWebView extends WebView {
    private ProgressBar progressBar;

    public ProgressBarWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        // Full width, 10 px tall, at x 0, y 0 of the content.
        progressBar
                .setLayoutParams(new AbsoluteLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,10, 0, 0));
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_states));
        addView(progressBar);
        setWebChromeClient(new ProgressChromeClient());
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) progressBar
                .getLayoutParams();
        // Scroll offsets are in content coordinates, so placing the bar there keeps it at the
        // visible top edge.
        layoutParams.x = left;
        layoutParams.y = top;
        progressBar.setLayoutParams(layoutParams);
        super.onScrollChanged(left, top, oldLeft, oldTop);
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                // Shows the bar again when a new load starts after an earlier one finished.
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

    }
}
