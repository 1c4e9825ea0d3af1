/*
 * Shares stored text, an image or a link through the Umeng social SDK. showShareBoard opens a
 * board with four custom buttons, and its click callback maps each button keyword to a SHARE_MEDIA
 * platform and calls share with the fields given to the constructor. share runs only when
 * isPlatformInstalled returns true, and then sends either a compressed image or a web link card.
 * shareUrl must not be null, since share calls equals on it.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.Map;

public class ShareHelper {
    private Activity activity;
    private String shareText ;
    private UMShareAPI shareApi;
    private Bitmap shareImage;
    private String shareUrl;

    public ShareHelper(Activity activity,UMShareAPI shareApi,String shareText,Bitmap shareImage,String shareUrl) {
        super();
        this.activity=activity;
        this.shareText=shareText;
        this.shareApi=shareApi;
        this.shareImage=shareImage;
        this.shareUrl=shareUrl;
    }


    public void showShareBoard()
    {
        new ShareAction(activity)
                .setShareboardclickCallback(new ShareBoardlistener()
                {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        Log.d("jsonshare",snsPlatform.mKeyword);
                        // Keywords must match the strings passed to addButton below; a keyword
                        // that matches none shares nothing.
                        if(snsPlatform.mKeyword.equals("share_wexin")){
                            share(SHARE_MEDIA.WEIXIN,shareText,shareImage,shareUrl);
                        }
                        if(snsPlatform.mKeyword.equals("share_wexinquan")){
                            share(SHARE_MEDIA.WEIXIN_CIRCLE,shareText,shareImage,shareUrl);
                        }
                        if(snsPlatform.mKeyword.equals("share_qq")){
                            share(SHARE_MEDIA.QQ,shareText,shareImage,shareUrl);
                        }
                        if(snsPlatform.mKeyword.equals("share_qqzone")){
                            share(SHARE_MEDIA.QZONE,shareText,shareImage,shareUrl);
                        }
                    }
                })
                .addButton("share_wexin", "share_wexin", "umeng_socialize_wechat", "umeng_socialize_wechat")
                .addButton("share_wexinquan", "share_wexinquan", "umeng_socialize_wxcircle", "umeng_socialize_wxcircle")//umeng_socialize_wxcircle
                .addButton("share_qq", "share_qq", "umeng_socialize_qq", "umeng_socialize_qq")//umeng_socialize_qq
                .addButton("share_qqzone", "share_qqzone", "umeng_socialize_qzone", "umeng_socialize_qzone")//umeng_socialize_qzone
                .open();
    }
    public void share(SHARE_MEDIA shareType,String shareText,Bitmap shareImage,String shareUrl){
        if (isPlatformInstalled(shareType)) {
            ShareAction shareAction = new ShareAction(activity);
            shareAction.setPlatform(shareType);
            // An empty URL selects image mode: the bitmap, if any, is attached with quality
            // compression, and shareText is not sent in this branch.
            if (shareUrl.equals("")) {
                if (shareImage != null) {
                    UMImage shareImg = new UMImage(activity, shareImage);
                    shareImg.compressStyle = UMImage.CompressStyle.QUALITY;
                    shareAction.withMedia(shareImg);
                }
                shareAction.share();
            } else {
                // Link mode sends a web card with a fixed title, the app logo as thumbnail and the
                // URL itself as description, plus shareText.
                UMImage umImage = new UMImage(activity, R.mipmap.logo);
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle("示例应用");//标题
                web.setThumb(umImage);
                web.setDescription(shareUrl);//描述
                shareAction.withMedia(web);
                shareAction.withText(shareText);
                shareAction.share();
            }
        }
    }

    public boolean isPlatformInstalled(SHARE_MEDIA mPlatform){
        boolean isInstalled = false;
        // Only an installed client passes. The info request below runs asynchronously, so true is
        // returned before its callbacks report anything.
        if (shareApi.isInstall(activity, mPlatform)) {
            shareApi.getPlatformInfo(activity, mPlatform, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    // These toasts report an error or a cancel of the info request; completion
                    // shows nothing.
                    Toast.makeText(ShareHelper.this.activity,share_media+" 分享失败啦",Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {
                    Toast.makeText(ShareHelper.this.activity,share_media+" 分享取消啦",Toast.LENGTH_SHORT).show();
                }
            });
            isInstalled = true;
        }else{
            // The platform name comes from the enum's toString.
            Toast.makeText(activity,"请先行安装"+mPlatform,Toast.LENGTH_SHORT).show();
        }
        return isInstalled;
    }
}
