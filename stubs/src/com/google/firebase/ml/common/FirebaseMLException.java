// Stand-in for Firebase ML's exception (no registry here serves Firebase ML).
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception {
    public static final int UNAVAILABLE = 14;

    private final int code;

    public FirebaseMLException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
