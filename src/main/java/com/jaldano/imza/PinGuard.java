/*
 * Reads the user-PIN status of the first present token through the JDK's internal PKCS#11 wrapper,
 * reached by reflection, and maps the token-info flag bits to a State. warning() and blocker()
 * turn a State into Turkish user messages. warning() covers states where PIN entry may still go
 * ahead, blocker() covers states that prevent it, and every other state gives null. Any failure,
 * including the internal classes being inaccessible, is logged by exception class name and yields
 * UNKNOWN.
 */
package com.jaldano.imza;

import java.lang.reflect.Method;

/**
 * Kartin PIN durumunu (kilitli, son deneme hakki vb.) PKCS#11 token
 * bilgisindeki bayraklardan okur. Okunamazsa UNKNOWN doner.
 */
public final class PinGuard {

    public enum State { OK, COUNT_LOW, FINAL_TRY, LOCKED, NOT_INITIALIZED, TO_BE_CHANGED, UNKNOWN }

    /**
     * Bit values of the PKCS#11 token-info flags and the initialize flag with the same names.
     */
    private static final long CKF_USER_PIN_COUNT_LOW     = 0x00010000L;
    private static final long CKF_USER_PIN_FINAL_TRY     = 0x00020000L;
    private static final long CKF_USER_PIN_LOCKED        = 0x00040000L;
    private static final long CKF_USER_PIN_TO_BE_CHANGED = 0x00080000L;
    private static final long CKF_USER_PIN_INITIALIZED   = 0x00000008L;
    private static final long CKF_OS_LOCKING_OK          = 0x00000002L;

    private PinGuard() { }

    /**
     * Kutuphaneyi yansima ile dogrudan (PKCS11.getInstance) acip ilk yuvadaki
     * token'in bayraklarini okur.
     */
    public static State state(String dll) {
        if (dll == null) return State.UNKNOWN;
        try {
            Class<?> argsClass = Class.forName("sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS");
            Object args = argsClass.getConstructor().newInstance();
            // Asks the library to use operating-system locking primitives during initialization.
            argsClass.getField("flags").setLong(args, CKF_OS_LOCKING_OK);

            Class<?> pkcs11Class = Class.forName("sun.security.pkcs11.wrapper.PKCS11");
            Method getInstance = pkcs11Class.getMethod(
                    "getInstance", String.class, String.class, argsClass, boolean.class);
            Object pkcs11 = getInstance.invoke(null, dll, "C_GetFunctionList", args, false);

            // The true argument lists only slots that hold a token; only slots[0] is read, so with
            // several readers the first listed token decides.
            long[] slots = (long[]) pkcs11Class.getMethod("C_GetSlotList", boolean.class)
                    .invoke(pkcs11, true);
            if (slots == null || slots.length == 0) return State.UNKNOWN;

            Object info = pkcs11Class.getMethod("C_GetTokenInfo", long.class).invoke(pkcs11, slots[0]);
            long flags = info.getClass().getField("flags").getLong(info);

            // The order of checks sets priority: a locked PIN beats everything, an uninitialized
            // PIN beats retry warnings, and FINAL_TRY beats COUNT_LOW. Flags carrying both the
            // FINAL_TRY and COUNT_LOW bits therefore give FINAL_TRY.
            if ((flags & CKF_USER_PIN_LOCKED) != 0) return State.LOCKED;
            if ((flags & CKF_USER_PIN_INITIALIZED) == 0) return State.NOT_INITIALIZED;
            if ((flags & CKF_USER_PIN_FINAL_TRY) != 0) return State.FINAL_TRY;
            if ((flags & CKF_USER_PIN_TO_BE_CHANGED) != 0) return State.TO_BE_CHANGED;
            if ((flags & CKF_USER_PIN_COUNT_LOW) != 0) return State.COUNT_LOW;
            return State.OK;
        } catch (Throwable t) {
            // Throwable is caught, so linkage and access errors from the internal classes also
            // fall back to UNKNOWN.
            Log.write("PIN durumu okunamadi: " + t.getClass().getSimpleName());
            return State.UNKNOWN;
        }
    }

    /**
     * Onceki yanlis PIN denemelerine gore gosterilecek uyari; gerekmiyorsa null.
     */
    public static String warning(State s) {
        // Only COUNT_LOW and FINAL_TRY produce text; UNKNOWN gives null, so an unreadable state
        // shows no warning.
        switch (s) {
            case COUNT_LOW:  return "Daha önce yanlış PIN girilmiş; kalan deneme hakkınız az. PIN'inizi dikkatle girin.";
            case FINAL_TRY:  return "DİKKAT: Son deneme hakkınız. PIN'i yanlış girerseniz kartınız kilitlenir. Emin değilseniz girmeyin, sertifika firmanızı arayın.";
            default:         return null;
        }
    }

    /**
     * Kilit/aktivasyon/degistirme gerektiren durumlarda gosterilecek ikaz; gerekmiyorsa null.
     */
    public static String blocker(State s) {
        // Null for OK, UNKNOWN and both warning states, so callers can continue when the state
        // could not be read.
        switch (s) {
            case LOCKED:          return "Kartınızın PIN'i kilitlenmiş (çok kez yanlış girilmiş). Kilidi açmak için kartla gelen PUK kodu ya da sertifika firmanız gerekir.";
            case NOT_INITIALIZED: return "Kartınız henüz aktive edilmemiş (PIN belirlenmemiş). Sertifika firmanızın programıyla kartı aktive edip PIN belirleyin.";
            case TO_BE_CHANGED:   return "Kartınızın PIN'inin değiştirilmesi gerekiyor. Sertifika firmanızın programıyla yeni PIN belirleyin.";
            default:              return null;
        }
    }
}
