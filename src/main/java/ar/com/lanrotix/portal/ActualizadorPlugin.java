/*
 * Capacitor plugin that downloads an APK over HTTPS into a cache subfolder, checks it, and hands
 * it to the system installer. The web side calls descargar, which starts a worker thread running
 * bajar. That thread streams the file to disk while hashing it and emitting throttled "progreso"
 * events, and resolves only if the hash (when given), the package name and a higher version code
 * all check out. instalar opens that same cached file, so it needs an earlier successful download.
 * The volatile flag bajando blocks overlapping downloads, and limpiar empties the folder at load
 * and before each download.
 */
package ar.com.lanrotix.portal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * El lado Android del actualizador: baja el APK de la version nueva, lo verifica
 * y lo abre para instalar.
 */
@CapacitorPlugin(name = "Actualizador")
public class ActualizadorPlugin extends Plugin {

    private static final String ARCHIVO = "portal-sa.apk";
    private static final String CARPETA = "actualizaciones";
    private static final String TIPO_APK = "application/vnd.android.package-archive";
    private static final String FALLA_DE_CONEXION = "CONEXION";
    private static final String FALLA_DE_ARCHIVO = "ARCHIVO";

    /**
     * Set on the calling thread in descargar and cleared only in bajar's finally block, so it
     * stays true for the whole download, including failed ones.
     */
    private volatile boolean bajando = false;

    @Override
    public void load() {
        // Borra en segundo plano lo que haya quedado de descargas anteriores.
        new Thread(this::limpiar, "actualizador-limpieza").start();
    }

    @PluginMethod
    public void puedeInstalar(PluginCall llamada) {
        try {
            // Before Android 8 there is no per-app install permission to ask about, so the answer
            // is true; from then on it reflects whether the user let this app install packages.
            boolean puede = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || getContext().getPackageManager().canRequestPackageInstalls();
            JSObject resultado = new JSObject();
            resultado.put("permitido", puede);
            llamada.resolve(resultado);
        } catch (Exception e) {
            llamada.reject("No se pudo consultar el permiso", e);
        }
    }

    @PluginMethod
    public void descargar(PluginCall llamada) {
        String url = llamada.getString("url");
        // A missing sha256 becomes an empty string, which makes queTieneDeMalo skip the hash
        // comparison.
        String sha256 = llamada.getString("sha256", "");
        // A null url or any non-https link is rejected with the ARCHIVO code before the busy flag
        // is touched.
        if (url == null || !url.startsWith("https://")) {
            llamada.reject("El link de la version nueva no es valido", FALLA_DE_ARCHIVO);
            return;
        }
        if (bajando) {
            llamada.reject("Ya hay una descarga en curso", FALLA_DE_CONEXION);
            return;
        }
        bajando = true;
        final String esperado = sha256 == null ? "" : sha256.trim();
        new Thread(() -> bajar(llamada, url, esperado), "actualizador-descarga").start();
    }

    @PluginMethod
    public void instalar(PluginCall llamada) {
        try {
            Context contexto = getContext();
            File apk = archivo();
            if (!apk.exists()) {
                llamada.reject("No hay ninguna version descargada", FALLA_DE_ARCHIVO);
                return;
            }
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider"; if the file lies outside its configured paths this throws and the
            // call is rejected below.
            Uri uri = FileProvider.getUriForFile(contexto, contexto.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, TIPO_APK);
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // the activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            contexto.startActivity(intent);
            llamada.resolve();
        } catch (Exception e) {
            llamada.reject("No se pudo abrir el instalador", FALLA_DE_ARCHIVO, e);
        }
    }

    private void bajar(PluginCall llamada, String url, String sha256Esperado) {
        File destino = archivo();
        HttpURLConnection conexion = null;
        try {
            // Removing the old APK first means a download that fails midway never leaves an
            // earlier file for instalar to pick up.
            limpiar();
            File carpeta = destino.getParentFile();
            if (carpeta != null && !carpeta.exists() && !carpeta.mkdirs()) {
                throw new IOException("No se pudo crear la carpeta de descarga");
            }

            conexion = (HttpURLConnection) new URL(url).openConnection();
            conexion.setConnectTimeout(15000);
            conexion.setReadTimeout(30000);
            conexion.setInstanceFollowRedirects(true);
            int respuesta = conexion.getResponseCode();
            if (respuesta != HttpURLConnection.HTTP_OK) {
                throw new IOException("El server respondio " + respuesta);
            }
            // This is -1 when the server sends no Content-Length; events then report total -1 and
            // the completeness check below is skipped.
            long total = conexion.getContentLengthLong();

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long recibido = 0;
            long ultimoAviso = 0;
            try (InputStream entrada = conexion.getInputStream();
                 FileOutputStream salida = new FileOutputStream(destino)) {
                int leido;
                while ((leido = entrada.read(buffer)) != -1) {
                    salida.write(buffer, 0, leido);
                    sha.update(buffer, 0, leido);
                    recibido += leido;

                    // No mandamos un aviso por buffer: como mucho uno cada 120 ms.
                    long ahora = SystemClock.elapsedRealtime();
                    // ultimoAviso starts at 0 and elapsedRealtime counts milliseconds since boot,
                    // so the first buffer always fires an event.
                    if (ahora - ultimoAviso >= 120) {
                        avisarAvance(recibido, total);
                        ultimoAviso = ahora;
                    }
                }
            }
            // Reports the final count, which the 120 ms throttle may have held back.
            avisarAvance(recibido, total);

            // For example, total 5000000 with the stream ending at 4200000 throws, and the catch
            // deletes the partial file and rejects with CONEXION.
            if (total > 0 && recibido != total) {
                throw new IOException("La descarga quedo incompleta");
            }

            String problema = queTieneDeMalo(destino, sha.digest(), sha256Esperado);
            if (problema != null) {
                // A bad file is rejected with ARCHIVO, separating it from network failures, which
                // use CONEXION.
                destino.delete();
                llamada.reject(problema, FALLA_DE_ARCHIVO);
                return;
            }

            JSObject resultado = new JSObject();
            resultado.put("tamano", recibido);
            llamada.resolve(resultado);
        } catch (Exception e) {
            destino.delete();
            llamada.reject("No se pudo descargar la version nueva", FALLA_DE_CONEXION, e);
        } finally {
            if (conexion != null) {
                conexion.disconnect();
            }
            bajando = false;
        }
    }

    /** null si el APK se aceptaría: el problema que tiene, en otro caso. */
    private String queTieneDeMalo(File apk, byte[] digest, String sha256Esperado)
            throws PackageManager.NameNotFoundException {
        // The digest is turned into lowercase hex and compared ignoring case, so an uppercase
        // published hash still matches.
        if (!sha256Esperado.isEmpty() && !sha256Esperado.equalsIgnoreCase(enHexadecimal(digest))) {
            return "El archivo descargado no coincide con el publicado";
        }
        Context contexto = getContext();
        PackageManager pm = contexto.getPackageManager();
        // Returns null when the file cannot be parsed as an APK.
        PackageInfo descargado = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (descargado == null || !contexto.getPackageName().equals(descargado.packageName)) {
            return "El archivo descargado no es Portal SA";
        }
        long nuevo = PackageInfoCompat.getLongVersionCode(descargado);
        long actual = PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(contexto.getPackageName(), 0));
        // For example, installed 41 with downloaded 41 is refused and 42 is accepted, so
        // reinstalls and downgrades are turned away.
        if (nuevo <= actual) {
            return "El archivo descargado no es mas nuevo que la app instalada";
        }
        return null;
    }

    private void avisarAvance(long recibido, long total) {
        JSObject evento = new JSObject();
        evento.put("recibido", recibido);
        evento.put("total", total);
        // Runs on the worker thread; listeners receive the byte counts as recibido and total.
        notifyListeners("progreso", evento);
    }

    /**
     * bajar and instalar share this one fixed path, so each download replaces the last.
     */
    private File archivo() {
        return new File(new File(getContext().getCacheDir(), CARPETA), ARCHIVO);
    }

    private void limpiar() {
        try {
            // listFiles returns null when the folder does not exist yet, as on a first run.
            File[] viejos = new File(getContext().getCacheDir(), CARPETA).listFiles();
            if (viejos != null) {
                for (File viejo : viejos) {
                    viejo.delete();
                }
            }
        } catch (Exception ignorar) {
            // Limpiar es un lujo: no puede tumbar la actualizacion.
        }
    }

    private static String enHexadecimal(byte[] hash) {
        StringBuilder texto = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Formatter adds 256 to a negative byte, so -1 becomes "ff" and each of the 32 SHA-256
            // bytes yields exactly two characters.
            texto.append(String.format("%02x", b));
        }
        return texto.toString();
    }
}
