/*
 * Starts MainActivity through PuenteWeb and checks that an APK left in the cache's actualizaciones
 * folder is deleted on startup, and that puedeInstalar reports the package manager's install
 * permission.
 */
package ar.com.lanrotix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void alArrancarBorraLasDescargasViejas() throws Exception {
        File carpeta = new File(RuntimeEnvironment.getApplication().getCacheDir(), "actualizaciones");
        File viejo = new File(carpeta, "portal-sa.apk");
        // mkdirs returns true only when it creates the folder, so the folder must not already
        // exist.
        assertTrue(carpeta.mkdirs() && viejo.createNewFile());

        new PuenteWeb();

        // Polls up to 500 times at 10 ms each, about 5 seconds, for the deletion to happen.
        for (int i = 0; i < 500 && viejo.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(viejo.exists());
    }

    @Test
    public void puedeInstalarSigueElPermisoDelUsuario() throws Exception {
        PuenteWeb puente = new PuenteWeb();

        JSONObject antes = puente.respuesta(puente.llamar("puedeInstalar", new JSONObject()));
        assertEquals("{\"permitido\":false}", antes.getJSONObject("data").toString());

        // The permission is changed after startup and the next call must reflect it.
        shadowOf(puente.actividad.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject despues = puente.respuesta(puente.llamar("puedeInstalar", new JSONObject()));
        assertEquals("{\"permitido\":true}", despues.getJSONObject("data").toString());
    }
}
