package app.soldalio.documentos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Los plugins propios se registran a mano y van antes de super.onCreate.
    registerPlugin(GrabadoraPlugin.class);
    registerPlugin(CuentaGooglePlugin.class);
    registerPlugin(TextoPlugin.class);
    registerPlugin(ArchivosClaudePlugin.class);
    registerPlugin(ImportarPlugin.class);
    registerPlugin(LectorQrPlugin.class);
    // super.onCreate builds the bridge from the plugins registered so far, so later registrations
    // would not be loaded.
    super.onCreate(savedInstanceState);
  }
}
