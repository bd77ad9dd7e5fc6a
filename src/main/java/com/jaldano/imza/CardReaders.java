/*
 * Lists the PC/SC readers and builds one ordered map per reader. Each map holds the reader name
 * and whether a card is present; for a card that can be read, it also holds the ATR, the label of
 * the recognised type and whether that type's library file exists. list() first points smartcardio
 * at a pcsc-lite library on Linux, then connects to each present card only to read its ATR.
 * missingDriverMessage takes list() output and turns the first recognised card that lacks its
 * library into a user message. Failures give fewer keys or an empty list, never an exception.
 */
package com.jaldano.imza;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * PC/SC kart okuyucuları: hangi okuyucuda kart var, kartın ATR'si ve türü, türün sürücüsü
 * kurulu mu.
 */
final class CardReaders {

    /** Debian'da JDK'nın kendiliğinden bulamadığı pcsc-lite kütüphanesinin olağan yerleri. */
    private static final String[] PCSCLITE = {
        "/usr/lib/x86_64-linux-gnu/libpcsclite.so.1",
        "/usr/lib/aarch64-linux-gnu/libpcsclite.so.1",
        "/lib/x86_64-linux-gnu/libpcsclite.so.1",
        "/lib/aarch64-linux-gnu/libpcsclite.so.1",
        "/usr/lib/libpcsclite.so.1",
    };

    private CardReaders() {}

    /** Okuyucu başına bir kayıt; PC/SC yoksa boş liste. Hata fırlatmaz. */
    static List<Map<String, Object>> list() {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            // This runs before the terminal factory is obtained, so the library property is
            // already set when the provider loads.
            pcscLibrary();
            for (CardTerminal t : TerminalFactory.getDefault().terminals().list()) {
                // A LinkedHashMap keeps keys in insertion order: reader, cardPresent, then
                // optionally atr, cardType and driverInstalled.
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("reader", t.getName());
                boolean present = false;
                try {
                    // An error from a single reader is swallowed and recorded as false, so one
                    // faulty reader does not drop the others.
                    present = t.isCardPresent();
                } catch (Exception e) {
                    // okunamayan okuyucu kartsız sayılır
                }
                r.put("cardPresent", present);
                if (present) {
                    String atr = atr(t);
                    // If the connection fails, the record keeps only reader and cardPresent=true,
                    // and no type is looked up.
                    if (atr != null) {
                        r.put("atr", atr);
                        CardCatalog.CardType type = CardCatalog.byAtr(atr);
                        // For an unknown ATR, neither cardType nor driverInstalled is set, so
                        // missingDriverMessage skips that reader.
                        if (type != null) {
                            r.put("cardType", type.label());
                            // This is true if any path for the current system is an existing
                            // regular file. For example, on Linux an "AKIS" card counts as
                            // installed only when /usr/lib/libakisp11.so exists.
                            r.put("driverInstalled",
                                    type.libraries().stream().anyMatch(l -> new File(l).isFile()));
                        }
                    }
                }
                out.add(r);
            }
        } catch (Throwable e) {
            // PC/SC yok ya da servis çalışmıyor: okuyucu yok sayılır
            return new ArrayList<>();
        }
        return out;
    }

    /** Kartın ATR'si, boşluksuz büyük harf onaltılık; okunamazsa null. */
    private static String atr(CardTerminal t) {
        try {
            // "*" accepts whatever protocol the card and reader negotiate.
            Card c = t.connect("*");
            try {
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two uppercase hex digits, and a negative byte prints as its
                // unsigned value ((byte) -1 gives "FF"). This yields the same spaceless uppercase
                // form the catalog prefixes use.
                for (byte b : c.getATR().getBytes()) sb.append(String.format("%02X", b));
                return sb.toString();
            } finally {
                // The finally block releases the card even if reading or formatting the ATR
                // throws.
                c.disconnect(false);    // kartı sıfırlamadan bırak
            }
        } catch (Exception e) {
            return null;                // kart başka bir uygulamada kilitli olabilir
        }
    }

    /** Linux'ta kütüphane ayarlanmamışsa bulunan ilk libpcsclite.so.1 kullanılır. */
    private static void pcscLibrary() {
        // A value already set, whether by the user or by an earlier call, wins, so the path scan
        // runs only until a library has been chosen.
        if (System.getProperty("sun.security.smartcardio.library") != null) return;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win") || os.contains("mac")) return;
        // The first existing path wins. If none exists, the property stays unset and the JDK's own
        // default is used.
        for (String p : PCSCLITE) {
            if (new File(p).isFile()) {
                System.setProperty("sun.security.smartcardio.library", p);
                return;
            }
        }
    }

    /**
     * Bir okuyucuda tanınan bir kart varken sürücüsü kurulu değilse kullanıcıya gösterilecek
     * ileti; yoksa null.
     */
    static String missingDriverMessage(List<Map<String, Object>> readers) {
        // It returns on the first matching reader, so several readers still produce at most one
        // message.
        for (Map<String, Object> r : readers) {
            // The type is derived again from the stored ATR rather than from the label. A missing
            // "atr" value gives null.
            CardCatalog.CardType t = CardCatalog.byAtr((String) r.get("atr"));
            // Boolean.FALSE.equals rejects both a true value and an absent key.
            if (t != null && Boolean.TRUE.equals(r.get("cardPresent"))
                    && Boolean.FALSE.equals(r.get("driverInstalled"))) {
                return "Takılı kartınız (" + t.label() + ") tanındı ama sürücüsü kurulu değil. \""
                        + t.driverName() + "\" sürücüsünü sertifika sağlayıcınızın resmi sayfasından kurun.";
            }
        }
        return null;
    }
}
