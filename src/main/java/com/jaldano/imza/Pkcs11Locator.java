/*
 * Finds PKCS#11 driver libraries on disk and decides which one to use. installed gathers existing
 * files, the user's override first and then every library path the card catalogue lists, with
 * duplicates dropped. find and findSeeing pick from that list, preferring libraries whose binary
 * header names this JVM's processor. archsOf reads Mach-O, PE and ELF headers and names their
 * architectures in the same vocabulary as jvmArch, while loadError and loginRequired help explain
 * failures when a library will not load or a token wants a login.
 */
package com.jaldano.imza;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Kurulu PKCS#11 kart sürücülerini (kütüphaneleri) bulur: önce kullanıcının {@code pkcs11}
 * ayarı, sonra katalogdaki kart türlerinin bu sistemdeki kütüphane dosyaları.
 */
public final class Pkcs11Locator {

    private Pkcs11Locator() {}

    /** Kurulu sürücü kütüphaneleri; ayar ilk sırada, tekrarsız. */
    public static List<String> installed(Config config) {
        // Insertion order keeps the override ahead of catalogue entries, and the set drops a path
        // listed by several card types or equal to the override.
        Set<String> out = new LinkedHashSet<>();
        // The override is kept only if it names an existing regular file; a missing path is
        // skipped without any report.
        if (config.pkcs11Override != null && Files.isRegularFile(Path.of(config.pkcs11Override)))
            out.add(config.pkcs11Override);
        for (CardCatalog.CardType t : CardCatalog.TYPES)
            for (String lib : t.libraries())
                if (Files.isRegularFile(Path.of(lib))) out.add(lib);
        return new ArrayList<>(out);
    }

    /** Kullanılacak kütüphane: işlemciye uyan ilk kurulu kütüphane, yoksa ilk kurulu; hiç yoksa null. */
    public static String find(Config config) {
        List<String> libs = installed(config);
        // Prefers the first library built for this processor; if none matches it falls back to the
        // first installed one, and it returns null only when nothing is installed.
        return libs.stream().filter(Pkcs11Locator::archMatches).findFirst()
                .orElse(libs.isEmpty() ? null : libs.get(0));
    }

    /** Kartı gören (token takılı) ilk kurulu kütüphane; yoksa null. */
    public static String findSeeing(Config config) {
        for (String lib : installed(config)) {
            // Only libraries that can match this JVM are probed, each through CardSigner.status;
            // the first one reporting cardPresent true wins, and later ones are never asked.
            if (archMatches(lib) && Boolean.TRUE.equals(CardSigner.status(lib).get("cardPresent")))
                return lib;
        }
        return null;
    }

    /** Kütüphanenin mimarilerinden biri bu JVM'inki mi? Başlığı okunamayan kütüphane uyar sayılır. */
    public static boolean archMatches(String lib) {
        List<String> archs = archsOf(lib);
        // An empty list, from an unreadable or unrecognised header, counts as a match, so such a
        // library is still tried; otherwise a list of [arm64] on an x86_64 JVM gives false.
        return archs.isEmpty() || archs.contains(jvmArch());
    }

    /** Kütüphane dosyasının başlığındaki (Mach-O ince/şişman, PE, ELF) işlemci mimarileri. */
    public static List<String> archsOf(String lib) {
        List<String> out = new ArrayList<>();
        byte[] h;
        try (InputStream in = Files.newInputStream(Path.of(lib))) {
            // Only the first 4096 bytes are read, so every offset used below must fall inside
            // them; files shorter than 64 bytes yield no architecture.
            h = in.readNBytes(4096);
        } catch (Exception e) {
            return out;
        }
        if (h.length < 64) return out;
        ByteBuffer be = ByteBuffer.wrap(h).order(ByteOrder.BIG_ENDIAN);
        ByteBuffer le = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        int magic = be.getInt(0);
        // Fat header: a big-endian entry count at offset 4, then entries of 20 bytes (32 for the
        // 64-bit variant), each starting with a CPU type. The bound keeps each whole entry inside
        // the bytes read; for example, two 20-byte entries need 48 bytes.
        if (magic == 0xCAFEBABE || magic == 0xCAFEBABF) { // Mach-O şişman (universal)
            int n = be.getInt(4);
            int boy = magic == 0xCAFEBABE ? 20 : 32;
            for (int i = 0; i < n && 8 + (i + 1) * boy <= h.length; i++)
                ekle(out, machO(be.getInt(8 + i * boy)));
        } else if (magic == 0xFEEDFACE || magic == 0xFEEDFACF) {
            ekle(out, machO(be.getInt(4)));
        } else if (magic == 0xCEFAEDFE || magic == 0xCFFAEDFE) {
            ekle(out, machO(le.getInt(4)));
        } else if (h[0] == 'M' && h[1] == 'Z') { // PE
            // PE: the header position is the little-endian word at 0x3C. It must be positive, must
            // leave room for the 16-bit machine field 4 bytes after it, and must hold the expected
            // signature before the machine field is mapped.
            int pe = le.getInt(0x3C);
            if (pe > 0 && pe + 6 <= h.length && le.getInt(pe) == 0x00004550)
                ekle(out, switch (le.getShort(pe + 4) & 0xFFFF) {
                    case 0x8664 -> "x86_64";
                    case 0xAA64 -> "arm64";
                    case 0x014C -> "i386";
                    default -> null;
                });
        } else if (magic == 0x7F454C46) { // ELF
            // ELF byte 5 selects the byte order (2 gives big-endian, anything else little-endian)
            // for the 16-bit machine field at offset 18.
            ByteBuffer b = h[5] == 2 ? be : le;
            ekle(out, switch (b.getShort(18) & 0xFFFF) {
                case 0x3E -> "x86_64";
                case 0xB7 -> "arm64";
                case 0x03 -> "i386";
                case 0x28 -> "arm";
                default -> null;
            });
        }
        return out;
    }

    /**
     * Unknown CPU types map to null, which ekle then ignores.
     */
    private static String machO(int cpu) {
        return switch (cpu) {
            case 0x01000007 -> "x86_64";
            case 0x0100000C -> "arm64";
            case 7 -> "i386";
            default -> null;
        };
    }

    private static void ekle(List<String> out, String arch) {
        // Drops null and repeated names, so a fat file holding the same CPU twice lists it once.
        if (arch != null && !out.contains(arch)) out.add(arch);
    }

    /** Kütüphane yüklenemiyorsa nedeni (ör. eksik bağımlı kütüphane); yüklenebiliyorsa null. */
    public static String loadError(String lib) {
        try {
            // Loads the library into this running JVM. Any Throwable, including
            // UnsatisfiedLinkError, is turned into its message; an error without a message gives
            // the text "null" rather than null, so a null result still means success.
            System.load(lib);
            return null;
        } catch (Throwable e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** Bu JVM'in mimarisi, archsOf'un adlandırdığı gibi (arm64, x86_64). */
    public static String jvmArch() {
        String a = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return switch (a) {
            case "amd64", "x86_64" -> "x86_64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i486", "i586", "i686" -> "i386";
            // Unlisted values pass through in lower case, so they match archsOf only when it
            // returns the same spelling.
            default -> a;
        };
    }

    /** Neden zinciri, token'ın listelemek için giriş istediğini mi söylüyor? */
    public static boolean loginRequired(Exception e) {
        // Walks the whole cause chain, so a wrapped PKCS#11 error still counts; a null message
        // becomes "null" and simply does not match.
        for (Throwable c = e; c != null; c = c.getCause()) {
            String m = String.valueOf(c.getMessage());
            if (m.contains("CKR_USER_NOT_LOGGED_IN") || c instanceof javax.security.auth.login.LoginException)
                return true;
        }
        return false;
    }
}
