// Stand-in for Huawei Mobile Services' ApiException (not served).
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(Throwable cause) {
        super(cause);
    }
}
