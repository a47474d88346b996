package ar.com.lanrotix.portal;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Registra ActualizadorPlugin antes de que arranque el puente de Capacitor.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering after super.onCreate would leave Actualizador unavailable to the web side.
        registerPlugin(ActualizadorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
