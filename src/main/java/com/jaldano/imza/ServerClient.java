/*
 * Makes the program's outgoing HTTPS calls through one shared HttpClient built on Tls.context.
 * json fetches a JSON document, post sends a map as a JSON body, and verify uses post to ask the
 * site that sent a signing request whether that request is genuine. older compares dotted version
 * strings part by part, with parca reading the leading digits of each part.
 */
package com.jaldano.imza;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/** Sunucularla konuşma: merkez sunucudan JSON, e-reçete sitesine imza isteği doğrulaması. */
public final class ServerClient {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Built once when the class loads; if Tls.context throws, class initialisation fails and every
     * later use of ServerClient fails with it.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().sslContext(Tls.context())
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Time limit for each whole request, on top of the 10-second connect limit.
     */
    private static final Duration SURE = Duration.ofSeconds(20);

    private ServerClient() {}

    /** HTTPS GET; 200 ise JSON gövdesi, her hatada null. */
    public static JsonNode json(String url) {
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(SURE).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, and a body that is not valid JSON, both end as null;
            // callers cannot tell the two apart.
            return r.statusCode() == 200 ? JSON.readTree(r.body()) : null;
        } catch (Exception e) {
            Log.write("sunucu istegi basarisiz: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /** JSON gövdeli HTTPS POST. */
    static HttpResponse<String> post(String url, Map<String, ?> govde) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).timeout(SURE)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(govde))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Sürüm a, b'den eski mi? Noktalı sayılar; eksik parça 0 sayılır. */
    public static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        // Compares numerically part by part, with missing parts read as 0. "1.2" against "1.2.1"
        // compares 0 with 1 and returns true, while "1.2" against "1.2.0" finds no difference and
        // returns false.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = parca(x, i), q = parca(y, i);
            if (p != q) return p < q;
        }
        return false;
    }

    /** Parçanın baştaki rakamları ("0-dev" → 0); yoksa 0. */
    private static long parca(String[] s, int i) {
        // Cuts the part at its first non-digit, so "0-dev" gives 0, and "rc1" gives the empty
        // string, which counts as 0.
        String d = i < s.length ? s[i].trim().replaceAll("\\D.*", "") : "";
        return d.isEmpty() ? 0 : Long.parseLong(d);
    }

    /**
     * E-reçete sitesine bu imza isteğinin gerçek olup olmadığını sorar:
     * {@code POST {origin}/imza-araci/dogrula}; 200 ise JSON ({@code signer_tc}), değilse null.
     */
    public static JsonNode verify(String origin, String token, String sha256) {
        try {
            // Map.of is built inside the try, so a null token or hash ends in the catch and
            // returns null like any network failure.
            HttpResponse<String> r = post(origin + "/imza-araci/dogrula", Map.of("token", token, "sha256", sha256));
            return r.statusCode() == 200 ? JSON.readTree(r.body()) : null;
        } catch (Exception e) {
            Log.write("dogrulama istegi basarisiz: " + e.getClass().getSimpleName());
            return null;
        }
    }
}
