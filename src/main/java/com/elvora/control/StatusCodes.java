/*
 * Defines the integer result codes shared across the API. getStatusMessage maps each code to a
 * fixed English message and returns a generic message for any code it does not list.
 */
package com.elvora.control;

/**
 * The collection of result codes returned by various methods.
 * 
 */
public class StatusCodes {
    // Status return codes
    public static final int SUCCESS = 0; // success
    public static final int ERROR = 1; // error
    public static final int NOT_FOUND = 2; // not found
    /**
     * Codes 3 and 4 have no case in getStatusMessage, so they produce the default "Error".
     */
    public static final int UNUSED_3 = 3;
    public static final int UNUSED_4 = 4;
    public static final int DUPLICATE = 5; // duplicate
    public static final int INVALID_SESSION = 6; // invalid session ID
    public static final int OUT_OF_MEMORY = 7; // out of memory in the blaster
    public static final int MAX_DEVICES_REACHED = 8; // maximum number of devices
                                                     // reached
    public static final int NOT_READY = 9; // Quickset services are not ready
    public static final int INVALID_AUTH_KEY = 10; // Supplied authentication key
                                                   // was invalid.

    public static final int DATABASE_ERROR = 11;
    public static final int DISCOVERY_CANCELLED = 12;
    /**
     * Shares its message with DATABASE_ERROR, so the text alone cannot tell the two codes apart.
     */
    public static final int DATABASE_ERROR_ALT = 13;
    /**
     * Negative values keep these two codes apart from the positive error codes.
     */
    public static final int NOT_ACTIVATED = -1;
    public static final int NOT_REGISTERED = -2;
    /**
     * Code 16 follows 13; 14 and 15 are not defined here.
     */
    public static final int MODEL_SEARCH_LOCKED = 16;

    /**
     * Returns a non-null message for any int. Every branch, including default, assigns sMessage,
     * so the initial value is never returned unchanged. For example, 13 gives "Error on opening
     * Database", while 3 or 42 falls to default and gives "Error".
     */
    public static String getStatusMessage(int status) {

        String sMessage = "Success";

        switch (status) {
        case SUCCESS: {
            sMessage = "Success";
            break;
        }
        case DATABASE_ERROR: {
            sMessage = "Error on opening Database";
            break;
        }
        case DATABASE_ERROR_ALT: {
            sMessage = "Error on opening Database";
            break;
        }
        case ERROR: {
            sMessage = "Error";
            break;
        }
        case NOT_FOUND: {
            sMessage = "Not found";
            break;
        }
        case DUPLICATE: {
            sMessage = "Duplcate";
            break;
        }
        case INVALID_SESSION: {
            sMessage = "Invalid Session ID";
            break;
        }
        case NOT_ACTIVATED: {
            sMessage = "Quickset Services Not Activated";
            break;
        }
        case NOT_REGISTERED: {
            sMessage = "Quickset Services Not Registered";
            break;
        }
        case INVALID_AUTH_KEY: {
            sMessage = "Invalid Authentication Key";
            break;
        }
        // Unlike the other cases this one has no braces, which changes nothing in behaviour.
        case OUT_OF_MEMORY:
            sMessage = "Out of Memory in UEI Blaster";
            break;
        case NOT_READY: {
            sMessage = "Quickset Services are not ready";
            break;
        }
        case DISCOVERY_CANCELLED: {
            sMessage = "Blaster discovery was calceled";
            break;
        }
        case MODEL_SEARCH_LOCKED:
            sMessage = "Model Search is Locked";
            break;
        case MAX_DEVICES_REACHED:{
            sMessage = "Maximum Devices Allowed Has Reached";
            break;
        }

        default: {
            sMessage = "Error";
        }

        }
        return sMessage;
    }

}
