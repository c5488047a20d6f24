/*
 * Groups package-private constants: a notification ID number and the strings naming a notification
 * channel, an activity class and a disconnect intent action.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

class Constants {

    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private Constants() {

    }

    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    static final String NOTIFICATION_CHANNEL = "gr.cytaza.tachograph.Channel";
    static final String INTENT_CLASS_MAIN_ACTIVITY = "gr.cytaza.tachograph.MainActivity";
    static final String INTENT_ACTION_DISCONNECT = "gr.cytaza.tachograph.Disconnect";
}
