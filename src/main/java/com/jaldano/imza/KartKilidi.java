package com.jaldano.imza;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Kart işleri için ortak kilit.
 *
 * İmza kilidi kısa bir süre bekleyerek alır; yoklamalar beklemez ve açık bir belge
 * oturumu varken karta dokunmaz. Yoklama kilidi alınca süresi dolan oturum kapatılır.
 */
final class KartKilidi {

    /**
     * One static lock covers card work for every instance. Each successful acquire must be matched
     * by birak() or unlock().
     */
    static final ReentrantLock LOCK =
            new ReentrantLock();

    /** İmza için kilidin beklendiği azami süre. */
    static final long IMZA_BEKLEME_MS = 4000;

    /**
     * These are volatile because the timer thread and request threads read what oturumKaynagi
     * sets. The last KartImzaci constructed replaces them.
     */
    private static volatile BooleanSupplier pdfOturumu = () -> false;
    static final String OTURUM_ACIK = "Kartınız şu an tarayıcıdaki bir belge imzası için açık. " +
            "İmzayı bitirin ya da en çok 2 dakika bekleyin, sonra \"Dene\"ye yeniden basın.";

    private KartKilidi() {}

    /**
     * "Açık belge oturumu var mı" sorusunu ve süresi dolan oturumu kapatan işi verir.
     * null verilirse varsayılan (oturum yok / no-op) kullanılır.
     */
    static void oturumKaynagi(BooleanSupplier acik, Runnable sureDolaniKapat) {
        pdfOturumu = acik != null ? acik : () -> false;
        sureSonu = sureDolaniKapat != null ? sureDolaniKapat : () -> {};
    }

    private static volatile Runnable sureSonu = () -> {};

    /** Açık belge oturumu var mı? */
    static boolean oturumAcik() {
        return pdfOturumu.getAsBoolean();
    }

    /** Kilidi beklemeden dener; oturuma bakmaz. */
    static boolean hamYoklama() {
        return LOCK.tryLock();
    }

    /**
     * İmza için kilidi en çok {@link #IMZA_BEKLEME_MS} bekleyerek alır. Alamazsa {@code false}.
     */
    static boolean imzaIcin() {
        try {
            return LOCK.tryLock(IMZA_BEKLEME_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The caller sees the same false as on a timeout.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Yoklama için kilidi beklemeden alır; açık oturum varsa almaz. {@code true} dönerse
     * kilit tutulur ve süresi dolan oturum kapatılmıştır.
     */
    static boolean yoklamaIcin() {
        // The session is checked before and again after taking the lock, so a session opened in
        // between makes the caller back off without touching the card.
        if (oturumAcik() || !LOCK.tryLock()) return false;
        if (oturumAcik()) { // kilit alınırken oturum açıldıysa geri çekil
            LOCK.unlock();
            return false;
        }
        // This runs while the lock is held, so expiry cannot close a card that an imza holder is
        // using.
        try { sureSonu.run(); }  // süresi dolan oturumu kilit altında kapat
        catch (RuntimeException e) { /* kapatma hatası yoklamayı durdurmaz */ }
        return true;
    }

    /**
     * {@link #yoklamaIcin()} gibi, ama kilidi en çok {@code ms} bekler. {@code true} dönerse kilit
     * tutulur; çağıran sonunda bırakmalı.
     */
    static boolean yoklamaIcin(long ms) {
        if (oturumAcik()) return false;
        boolean alindi;
        try {
            alindi = LOCK.tryLock(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (!alindi) return false;
        if (oturumAcik()) { LOCK.unlock(); return false; } // kilit alınırken oturum açıldıysa bırak
        try { sureSonu.run(); } catch (RuntimeException e) {} // süresi dolan oturumu kilit altında kapat
        return true;
    }

    /**
     * "Dene" için kilidi alır.
     *
     * @return {@code null} = kilit alındı (çağıran bırakır); aksi halde kullanıcıya gösterilecek sebep
     */
    static String denemeIcinAl() {
        // The cheap session check runs first. The one after waiting covers a session opened during
        // the up-to-4000 ms wait.
        if (oturumAcik())
            return OTURUM_ACIK;
        if (!imzaIcin())
            return "\u015eu an ba\u015fka bir imza i\u015flemi s\u00fcr\u00fcyor. Bitince \"Dene\"ye yeniden bas\u0131n.";
        if (oturumAcik()) {
            LOCK.unlock();
            return OTURUM_ACIK;
        }
        try { sureSonu.run(); } catch (RuntimeException e) { /* kapatma hatası denemeyi durdurmaz */ }
        return null;
    }

    /** İşi yoklama kilidi altında çalıştırır; kilit alınamazsa {@code null}. */
    static <T> T yokla(Supplier<T> is) {
        // null means either a busy lock or an open session. durum() reports both as the card being
        // in use.
        if (!yoklamaIcin()) {
            return null;
        }
        try {
            return is.get();
        } finally {
            LOCK.unlock();
        }
    }

    /** Alınan kilidi bırakır. */
    static void birak() {
        LOCK.unlock();
    }
}
