/* Stand-in for the social sign-in and share SDK (Umeng): a share to WeChat Moments. */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;

public class CircleShareContent extends ShareContent {
}
