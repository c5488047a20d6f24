/*
 * Bound service that owns the SerialSocket and forwards its callbacks to one SerialListener on the
 * main thread. Events are forwarded only while connected is true. Events that arrive with no
 * listener attached wait in a queue, in arrival order, until the next attach. detach while
 * connected starts a foreground notification whose Disconnect action comes back through
 * onStartCommand, and attach removes that notification.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Holds the serial link (a SerialSocket) and hands its events to the attached SerialListener on
 * the main thread. While no listener is attached the events are kept, in order, and delivered on
 * the next attach; meanwhile a foreground notification (with a Disconnect action) keeps the link
 * alive.
 */
public class SerialService extends Service implements SerialListener {

    /**
     * Returned from onBind so a bound client in the same process can call getService and use the
     * methods directly.
     */
    class SerialBinder extends Binder {
        SerialService getService() {
            return SerialService.this;
        }
    }

    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private final IBinder binder = new SerialBinder();
    /**
     * Touched only on the main thread, from deliver's posted runnable and from attach, so it needs
     * no lock.
     */
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private SerialListener listener;
    private SerialSocket socket;
    /**
     * Gates the SerialListener callbacks: once disconnect clears it, late events from the socket
     * are dropped instead of queued.
     */
    private boolean connected;
    private boolean foreground;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Disconnect action.
        if (intent != null && Constants.INTENT_ACTION_DISCONNECT.equals(intent.getAction())) {
            disconnect();
            // Calls deliver directly because onSerialIoError would drop the event, disconnect
            // having just cleared connected. With no listener attached the error is queued for the
            // next attach.
            deliver(() -> listener.onSerialIoError(new IOException("disconnected")));
            cancelNotification();
            // The service stops itself after the user's Disconnect, and START_NOT_STICKY below
            // keeps the system from restarting it.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        // Closes the GATT link so it does not outlive the service.
        disconnect();
        super.onDestroy();
    }

    public void connect(SerialSocket socket) throws IOException {
        // Set first: the socket may report back before connect returns.
        this.socket = socket;
        // Set before socket.connect so that early callbacks already pass the connected checks
        // below.
        connected = true;
        try {
            socket.connect(this);
        } catch (IOException e) {
            // On failure both the flag and the socket are cleared before rethrowing, so the
            // service is left with no link.
            disconnect();
            throw e;
        }
    }

    public void disconnect() {
        connected = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    public void write(byte[] data) throws IOException {
        // This checks only the service's flag; the socket's own check also throws until
        // notifications are enabled.
        if (!connected)
            throw new IOException("not connected");
        socket.write(data);
    }

    /** Called on the main thread; first hands over the events kept while detached. */
    public void attach(SerialListener listener) {
        // Ends foreground mode as soon as a listener is back, because events can be delivered
        // again.
        cancelNotification();
        // The listener must be set before draining, since each queued runnable calls it.
        this.listener = listener;
        // Runnables posted before attach but not yet run check listener when they run, so they are
        // delivered directly, after the queued ones.
        while (!queue.isEmpty())
            queue.poll().run();
    }

    public void detach() {
        // A detached service with no link has nothing to keep alive, so no notification is shown.
        if (connected)
            createNotification();
        listener = null;
    }

    private void deliver(Runnable event) {
        // Posting hops from the Bluetooth thread to the main thread, and the listener is checked
        // only there, on the same thread as attach and detach.
        mainLooper.post(() -> {
            if (listener != null)
                event.run();
            else
                queue.add(event);
        });
    }

    private void createNotification() {
        // From API 26 a notification needs a channel; creating one that already exists is
        // harmless, so this runs on every detach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, "Background service", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE exists from API 23 and is required for pending intents from API 31; older
        // versions get no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent disconnectIntent = new Intent(this, SerialService.class).setAction(Constants.INTENT_ACTION_DISCONNECT);
        // Brings the launcher activity back to front when the notification is tapped.
        Intent restartIntent = new Intent().setClassName(this, Constants.INTENT_CLASS_MAIN_ACTIVITY)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Notification notification = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Connected to the vehicle unit")
                .setContentIntent(PendingIntent.getActivity(this, 1, restartIntent, flags))
                .addAction(0, "Disconnect", PendingIntent.getService(this, 1, disconnectIntent, flags))
                .setOngoing(true)
                .build();
        // Foreground status keeps the system from stopping the service while no client is bound.
        startForeground(Constants.NOTIFY_MANAGER_START_FOREGROUND_SERVICE, notification);
        foreground = true;
    }

    private void cancelNotification() {
        // The notification is removed along with foreground status.
        if (foreground)
            stopForeground(true);
        foreground = false;
    }

    /*
     * SerialListener: called by the socket on Bluetooth threads.
     */
    @Override
    public void onSerialConnect() {
        // Runs on a Bluetooth thread; deliver moves the event to the main thread.
        if (connected)
            deliver(() -> listener.onSerialConnect());
    }

    @Override
    public void onSerialConnectError(Exception e) {
        if (connected)
            deliver(() -> listener.onSerialConnectError(e));
    }

    @Override
    public void onSerialRead(byte[] data) {
        if (connected)
            deliver(() -> listener.onSerialRead(data));
    }

    @Override
    public void onSerialIoError(Exception e) {
        if (connected)
            deliver(() -> listener.onSerialIoError(e));
    }
}
