// Stand-in for AppLovin MAX (com.applovin.mediation.MaxError): a load or display error.
package com.applovin.mediation;

public class MaxError {
    public static final int NO_FILL = 204;
    public static final int NOT_READY = -24;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
