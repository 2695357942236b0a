// Stand-in for the Xiaomi MiPush SDK's ErrorCode: result codes of MiPush commands.
package com.xiaomi.mipush.sdk;

public final class ErrorCode {

    public static final long SUCCESS = 0L;

    private ErrorCode() {
    }
}
