package ar.com.lanrotix.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Arranca MainActivity como Android y habla con Actualizador como el lado web, por androidBridge. */
class PuenteWeb {

    final MainActivity actividad;
    /** Todo lo que le llego a la web por window.Capacitor.fromNative, en orden. */
    final List<JSONObject> recibido = new ArrayList<>();
    private final WebView web;
    private int llamadas = 0;

    PuenteWeb() {
        // El WebView instalado es la parte del dispositivo.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = actividad.getBridge().getWebView();
    }

    /** Manda la llamada como lo hace el lado web y devuelve su callbackId. */
    String llamar(String metodo, JSONObject opciones) throws Exception {
        String id = "llamada" + (++llamadas);
        JSONObject mensaje = new JSONObject().put("callbackId", id).put("pluginId", "Actualizador")
                .put("methodName", metodo).put("options", opciones);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(mensaje.toString());
        return id;
    }

    /** Corre el looper principal hasta que la web recibe la respuesta a esa llamada. */
    JSONObject respuesta(String id) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String ultimo = shadowOf(web).getLastEvaluatedJavascript();
        for (long fin = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fin; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != ultimo) {
                ultimo = js;
                JSONObject mensaje = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                recibido.add(mensaje);
                if (mensaje.getString("callbackId").equals(id)) {
                    return mensaje;
                }
            }
        }
        throw new AssertionError("Sin respuesta a " + id);
    }
}
