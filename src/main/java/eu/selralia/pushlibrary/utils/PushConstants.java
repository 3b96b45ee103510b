package eu.selralia.pushlibrary.utils;

/**
 * This interface contains common property used by the push notification lib
 */
public interface PushConstants {

    /**
     * The log tag
     */
    public static final String TAG = "SelraLia_Library";
}
