/*
 * Gathers a log tag and four EZ key strings as constants that any class implementing or importing
 * this interface shares.
 */
package eu.selralia.pushlibrary.constants;

public interface SelraLiaConstants {
    public static final String TAG = "SelraLia Library";
    public static final String EZ_MESSAGE_TYPE = "EZType";
    public static final String EZ_MESSAGE = "SelraLiaMessage";
    public static final String EZ_MESSAGE_READ_ID = "EZMesId";
    public static final String EZ_MESSAGE_RECEIVED_ID = "EZRecId";
}
