/*
 * Holds a fixed table of card types, each with hexadecimal ATR prefixes and one list of PKCS#11
 * library paths per operating system, and maps an ATR read from a reader to its type. byAtr scans
 * the types and their prefixes in declaration order and returns the first type whose prefix the
 * normalised ATR starts with. libraries() chooses the path list when it is called, so callers can
 * check whether any of those files exist for the running system.
 */
package com.jaldano.imza;

import java.util.List;
import java.util.Locale;

/**
 * Bilinen e-imza kart türleri: ATR önekleri ve her işletim sisteminde sürücünün kurduğu
 * PKCS#11 kütüphanesi.
 *
 * ATR'ler pcsc-tools'un smartcard_list.txt listesinden, kütüphane yolları üreticilerin
 * yayımladığı kurulum yerlerinden alınmıştır.
 */
final class CardCatalog {

    /** Bir kart türü; id sürücü sunucusunun bildiği addır. */
    public record CardType(String id, String label, String driverName, List<String> atrPrefixes,
                           List<String> mac, List<String> windows, List<String> linux) {

        /** Çalışılan işletim sisteminin kütüphane yolları. */
        List<String> libraries() {
            // Lowercasing uses Locale.ROOT, so the test does not depend on the default locale;
            // under Turkish rules "WIN" would lowercase with a dotless i and fail the "win" test.
            // A missing property becomes empty.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // A name that contains neither "mac" nor "win" gets the linux list, and so does an
            // unknown system.
            return os.contains("mac") ? mac : os.contains("win") ? windows : linux;
        }
    }

    /**
     * The list is immutable and its order decides lookups: if two entries had overlapping
     * prefixes, the entry listed earlier would win.
     */
    static final List<CardType> TYPES = List.of(
            // TÜBİTAK AKİS kartlar (tarihsel baytlar "gUEKAE")
            new CardType("AKIS", "AKİS", "AKİS Kart Sürücüsü",
                    List.of("3B9F158131FE45806755454B4145",
                            "3B3D3FF4114DC9CDC860F338818D"),
                    List.of("/usr/local/lib/libakisp11.dylib"),
                    List.of("C:\\Windows\\System32\\akisp11.dll"),
                    List.of("/usr/lib/libakisp11.so")),
            // SafeNet eToken (Java tabanlı, PRO 72K, 5300)
            new CardType("SAFENET", "SafeNet eToken", "SafeNet Authentication Client",
                    List.of("3BD518008131FE7D8073C82110F4",
                            "3BD5180081313A7D8073C8211030",
                            "3BFF9600008131FE4380318065B0845651101201788290006A"),
                    List.of("/usr/local/lib/libeTPkcs11.dylib"),
                    List.of("C:\\Windows\\System32\\eTPKCS11.dll"),
                    List.of("/usr/lib/libeTPkcs11.so")),
            // Gemalto / Thales IDPrime
            new CardType("IDPRIME", "Gemalto IDPrime", "SafeNet Authentication Client",
                    List.of("3B7F96000080318065B0850300EF1202C1829000",
                            "3B7F96000080318065B0850300EF120FFE829000",
                            "3B7F96000080318065B084413DF6120FFE829000",
                            "3B7F96000080318065B0842327E5120FFE829000",
                            "3B7F96000080318065B0846160FB120FFD829000",
                            "3BFF9600008131FE4380318065B0846160FB120FFD8290000C",
                            "3BFF9600008131FE4380318065B0855956FB120FFC82900002"),
                    List.of("/usr/local/lib/libIDPrimePKCS11.dylib"),
                    List.of("C:\\Windows\\System32\\IDPrimePKCS11.dll"),
                    List.of("/usr/lib/libIDPrimePKCS11.so")));

    private CardCatalog() {}

    /** ATR'si (onaltılık) verilen kartın türü; bilinmiyorsa null. */
    static CardType byAtr(String atr) {
        // A null ATR yields null, so missingDriverMessage can pass records that have no "atr" key.
        if (atr == null) return null;
        // Whitespace is removed and letters are uppercased on both sides. This lets a spaced,
        // lowercase ATR such as "3b 9f 15 ..." match the same prefix as "3B9F15...".
        String a = atr.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        for (CardType t : TYPES) {
            for (String p : t.atrPrefixes()) {
                if (a.startsWith(p.replaceAll("\\s", "").toUpperCase(Locale.ROOT))) return t;
            }
        }
        // No prefix matched. This includes an empty ATR, because every listed prefix is non-empty.
        return null;
    }
}
