/*
 * Tests the Grabadora plugin and GrabadoraService: starting, pausing, resuming, stopping and
 * cancelling a recording, refusing bad calls, and recovering an .aac left behind by a dead
 * process. The microphone is a file of fake ADTS frames; microfono puts its path into the
 * MicrofonoAnfitrion.AUDIO property, and sinMicrofono clears it after each test. Starting a
 * recording must start GrabadoraService and ending it must stop it, which servicioArrancado checks
 * against the application's queues of started and stopped services.
 */
package app.soldalio.documentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import app.soldalio.documentos.anfitrion.Anfitrion;
import app.soldalio.documentos.anfitrion.MicrofonoAnfitrion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GrabadoraTest {

    private final Anfitrion anfitrion = new Anfitrion();
    private final File archivos = anfitrion.actividad().getFilesDir();
    /**
     * The shadow records the services the app starts and stops.
     */
    private final ShadowApplication aplicacion = shadowOf(anfitrion.actividad().getApplication());

    @After
    public void sinMicrofono() {
        System.clearProperty(MicrofonoAnfitrion.AUDIO);
    }

    /** Audio AAC (ADTS) de tantas tramas, a 44100 Hz y mono: 43 tramas son 998 ms. */
    private static byte[] adts(int tramas) {
        // Each frame is a 7-byte header plus 20 zero bytes of payload, 27 bytes in all.
        int longitud = 7 + 20;
        byte[] audio = new byte[tramas * longitud];
        for (int i = 0; i < tramas; i++) {
            int inicio = i * longitud;
            // Read back the way Adts parses it, byte 2 (0x50) gives the sampling index (0x50 &
            // 0x3C) >> 2 = 4, which is 44100 Hz. Together with byte 3 it gives the channel count
            // ((0x50 & 1) << 2) | ((0x40 & 0xC0) >> 6) = 1. The length 27 is stored as 27 >> 3 = 3
            // in byte 4 and as 27 & 7 = 3 in the top three bits of byte 5.
            byte[] cabecera = { (byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (longitud >> 11)),
                (byte) (longitud >> 3), (byte) (((longitud & 7) << 5) | 0x1F), (byte) 0xFC };
            System.arraycopy(cabecera, 0, audio, inicio, 7);
        }
        // 43 frames make 43 × 1024 = 44032 samples, which at 44100 Hz is 998458 µs, reported as
        // 998 ms.
        return audio;
    }

    private JSONObject llamar(String metodo, String opciones) throws Exception {
        return anfitrion.llamar("Grabadora", metodo, new JSONObject(opciones));
    }

    private String error(String metodo, String opciones) throws Exception {
        return llamar(metodo, opciones).getJSONObject("error").getString("message");
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject respuesta = llamar(metodo, opciones);
        assertTrue(respuesta.toString(), respuesta.getBoolean("success"));
        return respuesta.optJSONObject("data");
    }

    private File microfono() throws IOException {
        File audio = new File(anfitrion.actividad().getCacheDir(), "voz.aac");
        // The finished recording is expected to carry these bytes unchanged, as the length
        // comparison in grabaPausaReanudaYDetieneEnM4a shows.
        Files.write(audio.toPath(), adts(43));
        System.setProperty(MicrofonoAnfitrion.AUDIO, audio.getPath());
        return audio;
    }

    private void servicioArrancado(boolean arrancado) {
        // Each call takes the next intent off its queue, so every recording consumes exactly one
        // start and one stop.
        Intent servicio = arrancado ? aplicacion.getNextStartedService() : aplicacion.getNextStoppedService();
        assertEquals(GrabadoraService.class.getName(), servicio.getComponent().getClassName());
    }

    @Test
    public void grabaPausaReanudaYDetieneEnM4a() throws Exception {
        File audio = microfono();
        datos("iniciar", "{ruta: 'notas/uno'}");
        servicioArrancado(true);
        JSONObject estado = datos("estado", "{}");
        assertEquals("grabando", estado.getString("estado"));
        assertEquals("notas/uno", estado.getString("ruta"));

        datos("pausar", "{}");
        // The elapsed time read while paused must not grow over the 30 ms sleep.
        long ms = datos("estado", "{}").getLong("ms");
        Thread.sleep(30);
        estado = datos("estado", "{}");
        assertEquals("pausado", estado.getString("estado"));
        assertEquals(ms, estado.getLong("ms"));
        datos("reanudar", "{}");
        assertEquals("grabando", datos("estado", "{}").getString("estado"));

        JSONObject grabado = datos("detener", "{}");
        File m4a = new File(archivos, "notas/uno.m4a");
        assertEquals("notas/uno.m4a", grabado.getString("ruta"));
        assertEquals("audio/mp4", grabado.getString("tipo"));
        assertEquals(m4a.length(), grabado.getLong("tamano"));
        assertEquals(audio.length(), m4a.length());
        // The final duration may only add to the time counted before the pause.
        assertTrue(grabado.getLong("duracionMs") >= ms);
        // The working .aac beside the target must be removed once the .m4a is written.
        assertFalse(new File(archivos, "notas/uno.aac").exists());
        servicioArrancado(false);
        assertEquals("inactivo", datos("estado", "{}").getString("estado"));
    }

    @Test
    public void sinPermisoDelMicrofonoNoGraba() throws Exception {
        anfitrion.conceder = false;
        assertEquals("Permiso de micrófono denegado.", error("iniciar", "{ruta: 'dos'}"));
        assertEquals("inactivo", datos("estado", "{}").getString("estado"));
    }

    @Test
    public void rechazaLoQueNoSePuedeGrabarYCancela() throws Exception {
        assertEquals("Falta la ruta de la grabación.", error("iniciar", "{}"));
        assertEquals("No hay ninguna grabación en curso.", error("detener", "{}"));

        microfono();
        datos("iniciar", "{ruta: 'dos'}");
        servicioArrancado(true);
        // A second iniciar during a recording fails, and the first recording keeps running and
        // writing to dos.aac.
        error("iniciar", "{ruta: 'tres'}");
        assertTrue(new File(archivos, "dos.aac").length() > 0);

        datos("cancelar", "{}");
        // Cancelling deletes the partial file instead of converting it.
        assertFalse(new File(archivos, "dos.aac").exists());
        servicioArrancado(false);
        assertEquals("inactivo", datos("estado", "{}").getString("estado"));
    }

    @Test
    public void recuperaLoQueDejoUnProcesoMuerto() throws Exception {
        Files.write(new File(archivos, "vieja.aac").toPath(), adts(43));
        // recuperar takes the path without its extension, finds vieja.aac and converts it to
        // vieja.m4a, with the duration of its 43 frames.
        JSONObject recuperada = datos("recuperar", "{ruta: 'vieja'}");
        assertTrue(recuperada.getBoolean("encontrado"));
        assertEquals("vieja.m4a", recuperada.getString("ruta"));
        assertEquals(998, recuperada.getLong("duracionMs"));

        assertFalse(datos("recuperar", "{ruta: 'ninguna'}").getBoolean("encontrado"));

        // These bytes do not start with an ADTS frame, so the file cannot be converted. It comes
        // back as the raw .aac and stays on disk.
        Files.write(new File(archivos, "rota.aac").toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
        JSONObject cruda = datos("recuperar", "{ruta: 'rota'}");
        assertEquals("rota.aac", cruda.getString("ruta"));
        assertEquals("audio/aac", cruda.getString("tipo"));
        assertTrue(new File(archivos, "rota.aac").exists());
    }

    @Test
    public void elServicioGrabaEnPrimerPlanoConSuAviso() {
        // Drives the service directly through create and onStartCommand, without going through the
        // plugin.
        GrabadoraService servicio = Robolectric.buildService(GrabadoraService.class).create().startCommand(0, 1).get();
        Notification aviso = shadowOf(servicio).getLastForegroundNotification();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, servicio.getForegroundServiceType());
        assertEquals("grabacion", aviso.getChannelId());
        assertEquals(R.drawable.ic_grabando, aviso.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
            shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
