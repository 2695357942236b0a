// Stand-in for the thirdlogin library's PlatformType: the social platforms it signs in and shares with.
package com.allure.thirdlogin;

public enum PlatformType {
    QQ,
    WEIXIN
}
