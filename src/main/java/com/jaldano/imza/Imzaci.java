package com.jaldano.imza;

import java.util.Map;

/** PDF imza sözleşmesinin ({@code /durum}, {@code /sertifika}, {@code /imzala}) kart tarafı. */
public interface Imzaci {

    /** İmzalanacak veri, belge adı ve (verildiyse) beklenen sertifika (DER). */
    record ImzaIstegi(byte[] tbs, String belgeAdi, byte[] sertifika) {}

    /** Kartın hazır olup olmadığı; kartı açmadan. */
    Map<String, Object> durum();

    /** Kartı açıp sertifikayı, zincirini ve sahibini döner; kart imza için açık kalır. */
    Map<String, Object> sertifika(String origin, String tckn) throws AracHatasi;

    /** Verilen veriyi kartla imzalar. */
    Map<String, Object> imzala(String origin, ImzaIstegi istek) throws AracHatasi;

    /** Açık kart oturumunu kapatır. */
    void oturumuKapat();
}
