// Stand-in for Huawei HMS Core's ApiException: an HMS request that failed.
package com.huawei.hms.common;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }
}
