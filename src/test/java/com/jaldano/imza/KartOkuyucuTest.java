/*
 * Checks how connected smart-card readers are reported and how an ATR maps to a known card type.
 * One test reads the live reader list and is skipped unless a virtual reader with a card is
 * present. The other tests pass hand-built reader maps to CardReaders.missingDriverMessage and raw
 * ATR strings to CardCatalog.byAtr, so they run without hardware.
 */
package com.jaldano.imza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Kart okuyucuları (CardReaders) ve kart türleri (CardCatalog). */
class KartOkuyucuTest {

    /** stubs/sanal-okuyucu.sh'in varsayılan kartı: AKiS v1.3. */
    static final String AKIS = "3B9F968131FE45806755454B41451293318073B3A1806B";

    @Test
    void sanalOkuyucudakiKart() {
        List<Map<String, Object>> rs = CardReaders.list();
        Map<String, Object> kartli = rs.stream()
                .filter(r -> String.valueOf(r.get("reader")).startsWith("Virtual PCD")
                        && Boolean.TRUE.equals(r.get("cardPresent")))
                .findFirst().orElse(null);
        // assumeTrue turns a missing virtual reader into a skipped test rather than a failure, so
        // the suite still passes where the stub is not running.
        assumeTrue(kartli != null, "sanal okuyucu çalışmıyor (stubs/sanal-okuyucu.sh)");
        assertEquals(AKIS, kartli.get("atr"));
        assertEquals("AKİS", kartli.get("cardType"));
        assertInstanceOf(Boolean.class, kartli.get("driverInstalled"));
        // vpcd'nin ikinci okuyucusu boş
        Map<String, Object> bos = rs.stream().filter(r -> r.get("cardPresent").equals(false))
                .findFirst().orElseThrow();
        // A reader without a card carries neither an ATR nor a card type. Only its presence flag
        // is reported.
        assertFalse(bos.containsKey("atr") || bos.containsKey("cardType"));
    }

    @Test
    void surucusuzKartIletisi() {
        String m = CardReaders.missingDriverMessage(List.of(
                Map.of("reader", "bos", "cardPresent", false),
                Map.of("reader", "r", "cardPresent", true, "atr", AKIS, "cardType", "AKİS",
                        "driverInstalled", false)));
        assertTrue(m.contains("AKİS") && m.contains("AKİS Kart Sürücüsü") && m.contains("resmi sayfa"), m);

        // An empty list, a card whose ATR the catalog does not know, and a known card whose driver
        // is installed all give null. A message is produced only for a recognised card that
        // reports driverInstalled as false.
        assertNull(CardReaders.missingDriverMessage(List.of()));
        assertNull(CardReaders.missingDriverMessage(List.of(Map.of("reader", "r", "cardPresent", true,
                "atr", "3B8F8001804F0CA000000306030001000000006A"))));
        assertNull(CardReaders.missingDriverMessage(List.of(Map.of("reader", "r", "cardPresent", true,
                "atr", AKIS, "cardType", "AKİS", "driverInstalled", true))));
    }

    @Test
    void atrdenKartTuru() {
        // This ATR is lowercase, spaced, and differs from AKIS in several bytes, yet it still
        // resolves to the AKIS id. byAtr therefore does not compare by exact string equality with
        // the constant.
        assertEquals("AKIS", CardCatalog.byAtr("3b 9f 96 81 31 fe 45 80 67 55 45 4b 41 45 12 52 31 80 73 b3 a1 80 aa").id());
        assertEquals("SafeNet eToken", CardCatalog.byAtr("3BD518008131FE7D8073C82110F4").label());
        assertNull(CardCatalog.byAtr("3B8F8001804F0CA000000306030001000000006A"));
        assertNull(CardCatalog.byAtr(null));
    }
}
