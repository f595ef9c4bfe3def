// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database is not served): the error
// codes the app's listeners read (retryable -24/-10/-4, auth -6/-3).
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    public static final int DISCONNECTED = -4;
    public static final int EXPIRED_TOKEN = -6;
    public static final int UNAVAILABLE = -10;
    public static final int NETWORK_ERROR = -24;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromCode(int code) {
        String message;
        switch (code) {
            case PERMISSION_DENIED: message = "Client doesn't have permission to access the desired data."; break;
            case DISCONNECTED: message = "The operation had to be aborted due to a network disconnect."; break;
            case EXPIRED_TOKEN: message = "The supplied auth token has expired."; break;
            case UNAVAILABLE: message = "The service is unavailable."; break;
            case NETWORK_ERROR: message = "The operation could not be performed due to a network error."; break;
            // Any code other than these five becomes UNKNOWN_ERROR here, though the real class
            // also defines others, such as OPERATION_FAILED (-2) and WRITE_CANCELED (-25).
            default: code = UNKNOWN_ERROR; message = "An unknown error occurred."; break;
        }
        return new DatabaseError(code, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
