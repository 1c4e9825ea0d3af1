// Stands in for Umeng's ShareAction (not served): open() shows the added buttons in a list dialog and
// tells the board listener the choice; share() hands text, link or picture to the platform's app
// with ACTION_SEND.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    private final Activity activity;
    private final List<SnsPlatform> buttons = new ArrayList<>();
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private String text;
    private UMImage image;
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    /**
     * The icon and grayIcon names are ignored and open() shows a plain text list, whereas Umeng's
     * share board draws each button with the drawable those names give; showWord is tried as a
     * string resource name first and shown as is when no such resource exists.
     */
    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        int id = activity.getResources().getIdentifier(showWord, "string", activity.getPackageName());
        buttons.add(new SnsPlatform(id != 0 ? activity.getString(id) : showWord, keyword));
        return this;
    }

    public void open() {
        String[] labels = new String[buttons.size()];
        for (int n = 0; n < labels.length; n++) labels[n] = buttons.get(n).mShowWord;
        new AlertDialog.Builder(activity).setItems(labels, (dialog, which) -> {
            if (boardListener != null) boardListener.onclick(buttons.get(which), null);
        }).show();
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (platform != null) send.setPackage(platform.packageName);
        String body = text == null ? "" : text;
        // Only the link's title and url are sent; the thumb and description set on a UMWeb are
        // dropped, unlike Umeng, which passes them to the platform as a link card.
        if (web != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, web.title);
            body = (body + "\n" + web.url).trim();
        } else if (image != null && image.bitmap != null) {
            String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image.bitmap, "share", null);
            if (uri != null) send.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        }
        send.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            android.util.Log.w("share", e);
        }
    }
}
