// Stand-in for the thirdlogin library's ShareMiniProgram: a WeChat mini program page to share,
// with a web page as the fallback for older WeChat versions.
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareMiniProgram implements IShareMedia {

    private String title;
    private String appid;
    private String param;
    private String description;
    private String webPageUrl;
    private Bitmap thumb;

    public void setTitle(String title) {
        this.title = title;
    }

    /** The mini program's original id (gh_...). */
    public void setAppid(String appid) {
        this.appid = appid;
    }

    /** The mini program page path, with its query. */
    public void setParam(String param) {
        this.param = param;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }
}
