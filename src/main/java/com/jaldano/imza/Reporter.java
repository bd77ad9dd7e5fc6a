/*
 * Sends an error report to the central server in the background. send builds a JSON body from the
 * report type, the code, the detail passed through Diagnostics.maskele, the program version, and
 * the operating system plus JVM architecture. It posts this on a separate daemon thread and only
 * logs the outcome.
 */
package com.jaldano.imza;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hataları destek ekibine iletir: arka planda, elden geldiğince; çağıranı bekletmez. */
public final class Reporter {

    private Reporter() {}

    public static void send(Config config, String tur, String kod, String ayrinti) {
        // With no central server configured, nothing is sent or logged.
        if (config.centralBase == null) return;
        Map<String, Object> govde = new LinkedHashMap<>();
        govde.put("tur", tur);
        govde.put("kod", kod);
        govde.put("ayrinti", Diagnostics.maskele(ayrinti));
        govde.put("surum", Config.VERSION);
        govde.put("sistem", System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + Pkcs11Locator.jvmArch());
        Thread t = new Thread(() -> {
            try {
                int durum = ServerClient.post(config.centralBase + "/imza-araci/rapor", govde).statusCode();
                Log.write("rapor gonderildi tur=" + tur + " kod=" + kod + " sonuc=" + durum);
            } catch (Exception e) {
                Log.write("rapor gonderilemedi tur=" + tur + ": " + e.getClass().getSimpleName());
            }
        }, "rapor");
        // A daemon thread does not keep the JVM running, so a pending report never delays exit.
        t.setDaemon(true);
        t.start();
    }
}
