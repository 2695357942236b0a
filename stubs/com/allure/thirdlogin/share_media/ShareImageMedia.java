// Stand-in for the thirdlogin library's ShareImageMedia: an image to share.
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareImageMedia implements IShareMedia {

    private Bitmap image;

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
