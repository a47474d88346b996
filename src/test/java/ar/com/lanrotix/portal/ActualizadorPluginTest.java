package ar.com.lanrotix.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Actualizador contra un servidor HTTPS local en 127.0.0.1, con un certificado propio. Sin Conscrypt:
 * el TLS del JDK no anda con su proveedor.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActualizadorPluginTest {

    /**
     * Built once per class in prepararServidor and served as /nueva.apk in every test.
     */
    private static final File NUEVA = new File("target/portal-v2.apk");
    /**
     * Holds both the server's key pair and the certificate the client side trusts.
     */
    private static final File CERTIFICADO = new File("target/servidor.p12");
    /**
     * Shared by the server's configurator and the default client socket factory.
     */
    private static SSLContext tls;

    /**
     * Maps request paths to response bodies, and a path not in the map gets a 404 with no body.
     * The handler looks paths up per request, so tests can add entries before calling descargar.
     */
    private final Map<String, byte[]> archivos = new HashMap<>();
    /**
     * A single countDown releases every handler parked on /lenta.apk, whether it comes from the
     * test or from parar.
     */
    private final CountDownLatch soltar = new CountDownLatch(1);
    private HttpsServer servidor;
    private String base;
    private PuenteWeb puente;

    @BeforeClass
    public static void prepararServidor() throws Exception {
        // El APK de este app con un versionCode mas alto que el instalado (1).
        correr("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--replace-version", "--version-code", "2", "-F", NUEVA.getPath());
        // keytool -genkeypair fails if the alias already exists, so the old keystore is removed to
        // let reruns succeed.
        Files.deleteIfExists(CERTIFICADO.toPath());
        correr("keytool", "-genkeypair", "-keystore", CERTIFICADO.getPath(), "-storepass", "secreto",
                "-alias", "servidor", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
        // The same keystore is both key material and trust store, so the client trusts the
        // self-signed certificate the server presents.
        KeyStore claves = KeyStore.getInstance(CERTIFICADO, "secreto".toCharArray());
        KeyManagerFactory propias = KeyManagerFactory.getInstance("SunX509");
        propias.init(claves, "secreto".toCharArray());
        TrustManagerFactory confiables = TrustManagerFactory.getInstance("PKIX");
        confiables.init(claves);
        tls = SSLContext.getInstance("TLS");
        tls.init(propias.getKeyManagers(), confiables.getTrustManagers(), null);
        // Connections that do not set their own factory use this one from here on, for the whole
        // JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private static void correr(String... comando) throws Exception {
        // Any nonzero exit from aapt or keytool fails class setup, and inheritIO sends the tools'
        // output to the test log.
        assertEquals(0, new ProcessBuilder(comando).inheritIO().start().waitFor());
    }

    @Before
    public void arrancar() throws Exception {
        archivos.put("/nueva.apk", Files.readAllBytes(NUEVA.toPath()));
        // Port 0 binds a free port, and base is built from the port actually bound.
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", intercambio -> {
            String ruta = intercambio.getRequestURI().getPath();
            if (ruta.equals("/lenta.apk")) {
                try {
                    soltar.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still answers, so the client does not hang.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] cuerpo = archivos.get(ruta);
            // A length of -1 sends headers with no body, and for a known path the exact byte count
            // is declared.
            intercambio.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
            if (cuerpo != null) {
                intercambio.getResponseBody().write(cuerpo);
            }
            intercambio.close();
        });
        // A pooled executor means a handler parked on soltar does not keep other requests from
        // being served.
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        base = "https://127.0.0.1:" + servidor.getAddress().getPort();
        puente = new PuenteWeb();
    }

    @After
    public void parar() {
        // Releases any handler still waiting so it does not stay blocked after the server stops.
        soltar.countDown();
        servidor.stop(0);
    }

    private JSONObject descargar(String url, String sha256) throws Exception {
        // Sends descargar and runs the main looper until its reply arrives.
        return puente.respuesta(puente.llamar("descargar", new JSONObject().put("url", url).put("sha256", sha256)));
    }

    private static String codigo(JSONObject respuesta) throws Exception {
        // Throws if the response has no error object, so a call that succeeded fails the
        // assertion.
        return respuesta.getJSONObject("error").getString("code");
    }

    private File descargado() {
        return new File(puente.actividad.getCacheDir(), "actualizaciones/portal-sa.apk");
    }

    @Test
    public void descargaLaVersionNuevaYAvisaElAvance() throws Exception {
        byte[] nueva = archivos.get("/nueva.apk");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(nueva);
        // %064X gives 64 uppercase hex digits with leading zeros, so a digest whose first byte is
        // 0x0A keeps its leading 0.
        String sha = String.format("%064X", new BigInteger(1, digest));
        // Each progress event arrives carrying this listener's callbackId.
        String oyente = puente.llamar("addListener", new JSONObject().put("eventName", "progreso"));

        JSONObject respuesta = descargar(base + "/nueva.apk", sha);

        assertEquals(nueva.length, respuesta.getJSONObject("data").getLong("tamano"));
        assertArrayEquals(nueva, Files.readAllBytes(descargado().toPath()));
        JSONObject ultimo = null;
        // recibido keeps every message seen while waiting, and the last one for the listener must
        // report the full size as both recibido and total.
        for (JSONObject mensaje : puente.recibido) {
            if (mensaje.getString("callbackId").equals(oyente)) {
                ultimo = mensaje.getJSONObject("data");
            }
        }
        assertEquals(nueva.length, ultimo.getLong("recibido"));
        assertEquals(nueva.length, ultimo.getLong("total"));
    }

    @Test
    public void rechazaElLinkElHashYLaRespuestaQueNoSirven() throws Exception {
        // A plain http link and a hash that does not match the bytes both count as ARCHIVO, while
        // a 404 from the server counts as CONEXION.
        assertEquals("ARCHIVO", codigo(descargar("http://127.0.0.1/nueva.apk", "")));
        assertEquals("ARCHIVO", codigo(descargar(base + "/nueva.apk", "00")));
        assertFalse(descargado().exists());
        assertEquals("CONEXION", codigo(descargar(base + "/no-esta.apk", "")));
    }

    // Robolectric recuerda el primer APK que leyo en una ruta: cada archivo va en su propia prueba.
    @Test
    public void rechazaUnApkQueNoEsMasNuevo() throws Exception {
        // target/recursos.apk is served as an APK that must not be taken as newer than the
        // installed one.
        archivos.put("/igual.apk", Files.readAllBytes(new File("target/recursos.apk").toPath()));
        assertEquals("ARCHIVO", codigo(descargar(base + "/igual.apk", "")));
        assertFalse(descargado().exists());
    }

    @Test
    public void rechazaUnArchivoQueNoEsApk() throws Exception {
        archivos.put("/texto.apk", "no es un apk".getBytes());
        assertEquals("ARCHIVO", codigo(descargar(base + "/texto.apk", "")));
        assertFalse(descargado().exists());
    }

    @Test
    public void bajaDeAUnaDescarga() throws Exception {
        // This call is not awaited and stays blocked on /lenta.apk, so the second descargar
        // overlaps it and gets CONEXION. Counting down afterwards lets the first reply arrive
        // before teardown.
        String primera = puente.llamar("descargar", new JSONObject().put("url", base + "/lenta.apk"));
        assertEquals("CONEXION", codigo(descargar(base + "/nueva.apk", "")));
        soltar.countDown();
        puente.respuesta(primera);
    }

    @Test
    public void instalaLoDescargado() throws Exception {
        // Before anything is downloaded, instalar has no file and answers ARCHIVO.
        assertEquals("ARCHIVO", codigo(puente.respuesta(puente.llamar("instalar", new JSONObject()))));
        descargar(base + "/nueva.apk", "");

        assertTrue(puente.respuesta(puente.llamar("instalar", new JSONObject())).getBoolean("success"));
        Intent instalador = shadowOf(puente.actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        // The APK is handed over as a content URI from the app's FileProvider authority, under the
        // actualizaciones path.
        assertEquals("content://ar.com.lanrotix.portal.fileprovider/actualizaciones/portal-sa.apk",
                instalador.getData().toString());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, instalador.getFlags());
    }
}
