package com.gartebex.parent.jtjy_app_parent.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/***
 * 微信回调入口，回调由 WXCallbackActivity 处理
 */
public class WXEntryActivity extends WXCallbackActivity {
}
