package app.soldalio.documentos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Servicio en primer plano que mantiene vivo el proceso mientras se graba.
 *
 * <p>Se para al detener o cancelar la grabación.
 */
public class GrabadoraService extends Service {

    private static final String CANAL = "grabacion";

    /**
     * Non-zero identifier of the ongoing notification. startForeground does not accept 0.
     */
    private static final int AVISO = 1;

    @Override
    public int onStartCommand(Intent intent, int startFlags, int id) {
        /*
         * Desde Android 11 el servicio tiene que declarar el tipo micrófono para poder seguir
         * grabando con la app en segundo plano.
         */
        int microfono =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : 0;
        ServiceCompat.startForeground(this, AVISO, crearAviso(), microfono);
        // Not restarted if the process dies: the recording state is lost with the process, and
        // recuperar takes care of the leftover file.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not accept binding. It is only started and stopped.
        return null;
    }

    private Notification crearAviso() {
        var gestor = getSystemService(NotificationManager.class);
        // Channels exist from Android 8 (O). Creating an existing channel again does not duplicate
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var canal = new NotificationChannel(CANAL, "Grabación de audio", NotificationManager.IMPORTANCE_LOW);
            canal.setShowBadge(false);
            gestor.createNotificationChannel(canal);
        }

        // Tocar la notificación vuelve a la app.
        var pendiente = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        return new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_grabando)
            .setContentTitle("Grabando audio")
            .setContentText("Toca para volver a Mis documentos")
            .setContentIntent(pendiente)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }
}
