// Stand-in for the thirdlogin library's ShareListener: the outcome of SocialApi.doShare.
package com.allure.thirdlogin.listener;

import com.allure.thirdlogin.PlatformType;

public interface ShareListener {
    void onComplete(PlatformType platform_type);

    void onError(PlatformType platform_type, String err_msg);

    void onCancel(PlatformType platform_type);
}
