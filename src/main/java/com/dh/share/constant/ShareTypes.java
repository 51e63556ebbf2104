/*
 * Integer codes for the four kinds of shared content, 0 to 3, added to the SDK constants this
 * class inherits.
 */
package com.dh.share.constant;

import com.dh.DHSDKConst;

public class ShareTypes extends DHSDKConst{
	/**
	 * 链接类型
	 */
    public static final int TYPE_LINK = 0;
    /**
     * 图片类型
     */
    public static final int TYPE_PHOTO = 1;
    /**
     * 视频类型
     */
    public static final int TYPE_VIDEO = 2;
    /**
     * 多媒体类型
     */
    public static final int TYPE_MULTI_MEDIA = 3;
}
