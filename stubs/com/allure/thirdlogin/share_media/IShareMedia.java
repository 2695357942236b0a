// Stand-in for the thirdlogin library's IShareMedia: what SocialApi.doShare can share.
package com.allure.thirdlogin.share_media;

public interface IShareMedia {
}
