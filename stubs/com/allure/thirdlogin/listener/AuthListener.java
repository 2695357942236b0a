// Stand-in for the thirdlogin library's AuthListener: the outcome of SocialApi.doOauthVerify.
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

import java.util.Map;

public interface AuthListener {
    void onComplete(PlatformType platform_type, Map<String, String> data);

    void onError(PlatformType platform_type, String err_msg);

    void onCancel(PlatformType platform_type);
}
