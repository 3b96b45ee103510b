/*
 * Callbacks for the outcome of registration: PushRegistrar passes either the new id or an error
 * message.
 */
package eu.selralia.pushlibrary.events;

public interface OnNotificationRegistrationListener {
    void notificationRegistrationIdReceived(String registrationId);
    void notificationRegistrationInError(String error);
}
