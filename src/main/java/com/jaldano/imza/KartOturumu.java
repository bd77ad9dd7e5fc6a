package com.jaldano.imza;

import java.time.Duration;
import java.util.function.LongSupplier;

/**
 * Açılmış kartı bir origin için {@link #SURE} boyunca tutar; süre dolunca kart kapatılır.
 */
public final class KartOturumu<T extends AutoCloseable> {

    /** Oturum süresi: 2 dakika. */
    public static final Duration SURE = Duration.ofMinutes(2);

    private final LongSupplier clock;
    private final long ttlMs;
    private T card;
    private String origin;
    /**
     * until is an absolute time in ms. The session is live while now <= until and expired only
     * when now > until.
     */
    private long until;

    public KartOturumu() {
        this(System::currentTimeMillis, SURE);
    }

    KartOturumu(LongSupplier clock, Duration ttl) {
        this.clock = clock;
        this.ttlMs = ttl.toMillis();
    }

    /** Açılmış kartı alır; sahibini ve bitişi bağlar. Öncekini sessizce kapatır. */
    public synchronized void put(T card, String origin) {
        closeQuietly();
        this.card = card;
        this.origin = origin;
        // Example: clock 1000 with a 2-minute TTL gives until 121000. take at 121000 still returns
        // the card, and at 121001 it closes it.
        this.until = clock.getAsLong() + ttlMs;
    }

    /**
     * Kartı oturumdan çıkarıp verir; yalnız aynı origin'e ve süre içindeyse.
     * Süre dolmuşsa kart kapatılır. {@code null} = kart yok.
     */
    public synchronized T take(String origin) {
        if (card == null) return null;
        if (clock.getAsLong() > until) {
            closeQuietly();
            return null;
        }
        // A different origin gets null, but the card stays in the session and is not closed.
        if (!this.origin.equals(origin)) return null;
        var c = card;
        // After handing the card out, the session is empty and the caller must close the card.
        card = null;
        this.origin = null;
        return c;
    }

    /** Süresi dolmamış oturum başka bir origin'e mi ait? */
    public synchronized boolean baskaOrigin(String origin) {
        expire(); // süresi dolan oturum başkasınınmış gibi görünmesin
        return card != null && !this.origin.equals(origin);
    }

    /** Oturum canlı mı? Süresi dolanı kapatmaz. */
    public synchronized boolean acikMi() {
        // This never closes anything, so it can be asked from the lock checks without side
        // effects.
        return card != null && clock.getAsLong() <= until;
    }

    /** Süresi dolanı kapattıktan sonra oturumda kart var mı? */
    public synchronized boolean open() {
        expire();
        return card != null;
    }

    /** Süresi geçen kartı kapatır. */
    public synchronized void expire() {
        if (card != null && clock.getAsLong() > until) closeQuietly();
    }

    /** Oturumu kapatır. */
    public synchronized void close() {
        closeQuietly();
    }

    /**
     * Called only from synchronized methods. Close errors are swallowed, and the fields are
     * cleared even when close fails.
     */
    private void closeQuietly() {
        if (card != null) {
            try { card.close(); } catch (Exception ignored) { /* temizlik sessiz */ }
        }
        card = null;
        origin = null;
    }
}
