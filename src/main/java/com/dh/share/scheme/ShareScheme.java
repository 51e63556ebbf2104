/*
 * Config key names used to read share settings. Each third-party platform has one nested holder
 * for its credential keys, and the share type key is added to the plugin's Share scheme.
 */
package com.dh.share.scheme;

import com.dh.framework.config.DHScheme;
import com.dh.plugin.DHPluginScheme;

public class ShareScheme extends DHScheme{

	public final class QqKeys {
        public static final String ID = "qq_appId";
        public static final String KEY = "qq_appKey";
    }

    public final class SinaKeys {
        public static final String SINA_APP_KEY = "sina_appKey";
        public static final String SINA_APP_SECRET = "sina_appSecret";
        public static final String SINA_REDIRECT_URL = "sina_redirectUrl";
    }

    public final class WechatKeys {
        public static final String WECHAT_APP_ID = "wechat_appId";
        public static final String WECHAT_APP_SECRET = "wechat_appSecret";
    }

    public final class TwitterKeys {
        public static final String TWITTER_KEY = "twitter_key";
        public static final String TWITTER_SECRET = "twitter_secret";
    }

    public final class UmengKeys {
        public static final String UMENG_APP_KEY = "UMENG_APPKEY";
        public static final String UMENG_PLATFORM = "umeng_platform";
    }

    /**
     * Unlike the sibling holders, this class is not final and extends DHPluginScheme.Share, so it
     * adds dh_share_type to the keys inherited from there.
     */
    public class ShareTypeKeys extends DHPluginScheme.Share {
        public static final String SHARE_TYPE = "dh_share_type";

    }
}
