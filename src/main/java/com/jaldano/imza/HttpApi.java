package com.jaldano.imza;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The API on 127.0.0.1:<port> (Imzanova only listens on loopback).
 *
 * <h3>USB e-imza</h3>
 * <pre>
 *   GET  /status      card/driver/certificate state + PIN and app update state
 *   GET  /diagnostics support text
 *   POST /sign        {"items":[{"token","label","xml":base64 e-recete XML}]} →
 *                     each item gets {"signed": base64} — the PIN is asked once
 *   POST /wizard      open the setup wizard
 *   POST /update      start an app update
 *   DELETE /pin       delete the stored PIN
 * </pre>
 *
 * <h3>PDF signing ({@code /durum}, {@code /sertifika}, {@code /imzala})</h3>
 * Allowed origins come from {@link Config#pdfOriginAllowed}; errors are
 * reported through {@link AracHatasi}.
 *
 * Host-header check closes DNS rebinding; the origin CORS allow-list closes
 * cross-site reads. Every response is explicitly stamped {@code no-store}.
 */
public final class HttpApi {

	// ---- PDF signing contract constants ----
	/** Maximum body size: 1 MB. */
	static final int GOVDE_SINIRI = 1_000_000;

	/** Maximum size of to-be-signed data (the base64-decoded {@code tbs}): 64 KB. */
	static final int TBS_SINIRI = 65_536;

	/** Maximum document name length; longer names are truncated. */
	static final int BELGE_ADI_SINIRI = 200;

	/** Paths served by the PDF signing contract. */
	static final Set<String> PDF_YOLLARI = Set.of("/durum", "/sertifika", "/imzala");

	private static final ObjectMapper JSON = new ObjectMapper();

	private final Config config;
	private final Imzaci imzaci;
	private HttpServer server;
	private HttpsServer https;
	private ExecutorService pool;

	public HttpApi(Config config, Imzaci imzaci) {
		this.config = config;
		this.imzaci = imzaci;
	}

	/** Starts the HTTP listener and, if enabled, the HTTPS listener on the same pool. */
	public void start() throws IOException {
		// One pool of 8 threads serves both listeners, so at most 8 requests are handled at once
		// in total.
		pool = Executors.newFixedThreadPool(8);

		// HTTP is always started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();

		// HTTPS only when enabled; if it cannot start, HTTP keeps working.
		if (config.httpsAcik) {
			startHttps();
		}
	}

	/** Stops both listeners and the pool. */
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	/** The actual port (useful if config.port is 0). */
	public int httpPort() {
		// Valid only after start(); hostAllowed depends on it.
		return server.getAddress().getPort();
	}

	/** Starts the loopback HTTPS listener; failures are logged and ignored. */
	private void startHttps() {
		if (!LocalTls.supported()) {
			return;
		}
		try {
			https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(LocalTls.context()));
			https.createContext("/", this::handle);
			https.setExecutor(pool);
			https.start();
			Log.write("yerel https dinliyor port=" + config.httpsPort);
		} catch (Exception e) {
			// Cleared so hostAllowed stops accepting the port of a listener that never started.
			https = null;
			Log.write("yerel https baslatilamadi: " + Log.safe(e, "bilinmeyen hata"));
		}
	}

	/**
	 * Host header allow-list: requests must name us as {@code 127.0.0.1:<port>}
	 * or {@code localhost:<port>} (the port we actually received on). This
	 * closes DNS rebinding; a missing Host header is rejected.
	 */
	private boolean hostAllowed(HttpExchange ex) {
		int local = ex.getLocalAddress().getPort();
		// The port the request arrived on must belong to one of our own listeners.
		boolean ourPort = local == httpPort()
				|| (https != null && local == https.getAddress().getPort());
		// String.valueOf turns a missing Host header into "null", which never matches either
		// allowed form, so the request is rejected.
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		return ourPort && (host.equals("127.0.0.1:" + local) || host.equals("localhost:" + local));
	}

	private void handle(HttpExchange ex) throws IOException {
		// PDF signing contract: its own error shape, its own CORS allow-list, a size limit
		if (PDF_YOLLARI.contains(ex.getRequestURI().getPath())) {
			handlePdf(ex);
			return;
		}
		try {
			String origin = ex.getRequestHeaders().getFirst("Origin");
			if (!hostAllowed(ex)) {
				send(ex, 403, Map.of("message", "Geçersiz adres."), null);
				return;
			}
			if (!config.saglikOriginAllowed(origin)) {
				send(ex, 403, Map.of("message", "Bu site bu programı kullanamaz."), null);
				return;
			}
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();

			// Preflight is answered only after the host and origin checks have passed.
			if (method.equals("OPTIONS")) {
				send(ex, 204, null, origin);
				return;
			}

			// Matching on method and path together means a known path called with the wrong method
			// gets 404.
			switch (method + " " + path) {
				case "GET /status" -> send(ex, 200, status(origin), origin);
				case "GET /diagnostics" -> send(ex, 200, Map.of("text", Diagnostics.text(config)), origin);
				case "DELETE /pin" -> {
					PinStore.delete();
					send(ex, 200, Map.of("ok", true), origin);
				}
				case "POST /wizard" -> {
					SetupWizard.show(config, origin);
					send(ex, 200, Map.of("ok", true), origin);
				}
				// When an update is already running, its progress is returned and a second update
				// is not started.
				case "POST /update" -> send(ex, 200, Updater.running()
					? Map.of("started", true, "alreadyRunning", true, "progress", Updater.progress())
					: Map.of("started", Updater.startUpdate(config, Updater.latest(config))), origin);
				case "POST /sign" -> {
					// Reads at most 10,000,000 bytes of the /sign body.
					JsonNode body = JSON.readTree(ex.getRequestBody().readNBytes(10_000_000));
					Map<String, Object> res = sign(body, origin);
					Log.write("imza istegi: adet=" + body.path("items").size() + " sonuc=" + summary(res));
					send(ex, 200, res, origin);
				}
				default -> send(ex, 404, Map.of("message", "Bulunamadı."), origin);
			}
		} catch (Exception e) {
			Log.write("beklenmeyen hata: " + e);
			send(ex, 500, Map.of("message", Log.safe(e, "İmzanova programında beklenmeyen bir hata oluştu. Programı kapatıp yeniden açın.")),
				ex.getRequestHeaders().getFirst("Origin"));
		} finally {
			// Closes the exchange on every path, including after a failed send.
			ex.close();
		}
	}

	/** Last card status, shown while a signing operation holds the card. */
	private volatile Map<String, Object> lastCard = null;

	private Map<String, Object> status(String origin) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ok", true);
		m.put("version", Config.VERSION);

		// Read the card only if no signing operation holds it.
		Map<String, Object> card = KartKilidi.yokla(this::cardStatus);
		if (card != null) {
			lastCard = card;
		} else {
			// Busy — a card read would interfere. Return the last status.
			Map<String, Object> last = lastCard;
			// Copied so that adding "busy" and "message" below never changes the cached lastCard
			// map.
			card = last != null ? new LinkedHashMap<>(last)
				: new LinkedHashMap<>(Map.of("driverFound", true, "cardPresent", true, "certificates", List.of(),
					"drivers", List.of(), "readers", List.of()));
			card.put("busy", true);
			card.put("message", "Kart şu an başka bir imza işleminde kullanılıyor.");
		}
		m.putAll(card);
		m.put("pinSaved", PinStore.exists());
		m.put("updating", Updater.running());
		m.put("updateProgress", Updater.progress());
		// Reported only where local TLS is supported; absent means unknown.
		if (LocalTls.supported()) {
			m.put("safariReady", LocalTls.trusted());
		}

		JsonNode v = Updater.latestCached(config);
		if (v != null) {
			m.put("latestVersion", v.path("version").asText());
			m.put("updateAvailable", ServerClient.older(Config.VERSION, v.path("version").asText("0")));
			m.put("updateRequired", ServerClient.older(Config.VERSION, v.path("min_version").asText("0")));
		}
		return m;
	}

	/** Card status with user-facing messages (driver, expiry, readers). */
	private Map<String, Object> cardStatus() {
		Map<String, Object> m = new LinkedHashMap<>(CardSigner.status(Pkcs11Locator.find(config)));
		m.put("drivers", Pkcs11Locator.installed(config).stream()
			.map(d -> d.replaceAll(".*[/\\\\]", "")).toList());
		if (!(Boolean) m.get("driverFound")) {
			m.put("message", "E-imza kartınızın sürücüsü bulunamadı. Sertifika firmanızın resmi sayfasından sürücüyü kurun.");
		}
		String archWarning = archWarning();
		if (archWarning != null) {
			m.put("archMismatch", true);
			m.put("message", archWarning);
		}
		// Certificate expiry warning — via structured days left (not message parsing)
		if (m.get("certificates") instanceof List<?> certs) {
			for (Object c : certs) {
				// "expired" is compared as the string "true". Each certificate overwrites
				// "message", so the last certificate in the list decides the final text and
				// replaces any earlier driver or architecture message.
				if (c instanceof Map<?, ?> cm && !"true".equals(cm.get("expired"))) {
					try {
						// Warns from 30 days left down. For example, daysLeft 30 warns and 31 does
						// not.
						long d = Long.parseLong(String.valueOf(cm.get("daysLeft")));
						if (d <= 30) {
							m.put("message", "E-imza sertifikanızın süresi " + d + " gün sonra doluyor ("
								+ cm.get("notAfter") + "). Yenilemeyi unutmayın.");
						}
					} catch (NumberFormatException ignored) {
						// no day info — warning will be missing
					}
					// Skips the expired-message branch for certificates that are not expired.
					continue;
				}
				if (c instanceof Map<?, ?> cm) {
					m.put("message", "E-imza sertifikanızın süresi dolmuş (" + cm.get("notAfter") + "). Sertifikanızı yenileyin.");
				}
			}
		}
		// Reader diagnostics: driver missing but card plugged → tell the user plainly
		List<Map<String, Object>> readers = CardReaders.list();
		m.put("readers", readers);
		// Missing-driver diagnostics apply only when no card is seen.
		boolean certificateVisible = Boolean.TRUE.equals(m.get("cardPresent"));
		// Reader diagnostics run only when no card is seen; a visible card makes a missing-driver
		// hint pointless.
		String missing = certificateVisible ? null : CardReaders.missingDriverMessage(readers);
		if (missing != null) {
			m.put("message", missing);
		} else if (readers.isEmpty() && !(Boolean) m.get("cardPresent")) {
			m.put("message", "Kart okuyucu ya da e-imza bulunamadı. USB e-imzanızı takın.");
		}
		// If PKCS#11 sees no card but the Windows certificate store lists
		// certificates, report the store as the card.
		if (!certificateVisible && windows() && !CardSigner.windowsStoreCerts().isEmpty()) {
			m.put("mode", "windows-store");
			m.put("driverFound", true);
			m.put("cardPresent", true);
			m.put("certificates", CardSigner.windowsStoreCerts());
			// The Windows store path does not use the PKCS#11 driver, so an architecture mismatch
			// no longer applies.
			m.remove("archMismatch");
			m.put("message", "Kartınız Windows tarafından tanındı. İmzalarken PIN'inizi Windows'un kendi penceresi soracak.");
		}
		return m;
	}

	/** Windows Certificate Store mode applies only on Windows. */
	private static boolean windows() {
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}

	/**
	 * The signer TC the server expects for the first item, or empty if unknown.
	 * Each item is verified again when it is signed.
	 */
	private static String expectedTc(JsonNode items, String origin) {
		// Only the first item is checked here, and any failure falls back to "". signOne verifies
		// every item again against the card that is actually opened.
		try {
			JsonNode first = items.get(0);
			byte[] xml = Base64.getDecoder().decode(first.path("xml").asText());
			// Lowercase hex SHA-256 of the decoded XML, 64 characters, sent to the server with the
			// token.
			String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(xml));
			JsonNode v = ServerClient.verify(origin, first.path("token").asText(), sha);
			return v == null ? "" : v.path("signer_tc").asText("");
		} catch (Exception e) {
			return "";
		}
	}

	/** Windows Certificate Store signing path: no PKCS#11 PIN prompt of our own — Windows asks. */
	private Map<String, Object> signWithWindowsStore(JsonNode body, String origin, Map<String, Object> out,
		List<Map<String, Object>> results) {
		JsonNode items = body.path("items");
		if (!items.isArray() || items.isEmpty()) {
			out.put("stopped", "İmzalanacak reçete yok.");
			return out;
		}
		try (CardSigner card = CardSigner.fromWindowsStore(expectedTc(items, origin), ereceteSecici(origin, items.size()))) {
			for (JsonNode item : items) {
				Map<String, Object> r = signOne(card, item, origin);
				results.add(r);
				String code = String.valueOf(r.get("code"));
				// String.valueOf(null) gives "null", so an item with no code never counts as a PIN
				// error. Only PIN_* codes stop the batch; other per-item failures let the
				// remaining items go on.
				if (code.startsWith("PIN_")) {
					out.put("code", code);
					out.put("stopped", String.valueOf(r.get("message")));
					break;
				}
			}
		} catch (CardSigner.PinException e) {
			out.put("code", e.code);
			out.put("stopped", e.getMessage());
		} catch (CardSigner.SignerException e) {
			out.put("code", e.code);
			out.put("stopped", e.getMessage());
		} catch (Exception e) {
			out.put("code", "SIGN_FAILED");
			out.put("stopped", Log.safe(e, "Beklenmeyen bir hata oluştu. Kartı çıkarıp yeniden takın ve tekrar deneyin; sorun sürerse destek ekibimize otomatik iletildi."));
		}
		out.put("mode", "windows-store");
		return out;
	}

	/** Certificate picker shown for an e-prescription batch. */
	private static CardSigner.Secici ereceteSecici(String origin, int count) {
		return adaylar -> PinDialog.sertifikaSec("E-reçete imzası", origin,
			new String[] { "İstek", count + " e-reçete (e-reçete imzası)" }, null, adaylar);
	}

	/** A content-free log line about a sign result (codes only, no tokens or XML). */
	private static String summary(Map<String, Object> res) {
		StringBuilder b = new StringBuilder();
		if (res.get("code") != null) {
			b.append("durdu:").append(res.get("code")).append(' ');
		}
		if (res.get("results") instanceof List<?> rs) {
			for (Object o : rs) {
				if (o instanceof Map<?, ?> r) {
					b.append(Boolean.TRUE.equals(r.get("ok")) ? "ok " : "hata:" + r.get("code") + " ");
				}
			}
		}
		return b.toString().trim();
	}

	/** Warning when no installed driver matches this CPU architecture; null means the architecture is fine. */
	private String archWarning() {
		List<String> libs = Pkcs11Locator.installed(config);
		// An empty driver list gives no warning. There is a warning only when drivers are
		// installed and none matches this CPU.
		if (!libs.isEmpty() && libs.stream().noneMatch(Pkcs11Locator::archMatches)) {
			return "E-imza kartınızın sürücüsü yalnız Intel işlemciler için. Programın indirme sayfasından "
				+ "\"Mac (Intel)\" sürümünü indirip kurun.";
		}
		return null;
	}

	private Map<String, Object> sign(JsonNode body, String origin) {
		Map<String, Object> out = signInner(body, origin);
		// Setup problems open the setup wizard
		String code = out.get("code") == null ? null : String.valueOf(out.get("code"));
		// These codes are setup problems, so the wizard opens alongside the error reply.
		if ("NO_DRIVER".equals(code) || "ARCH_MISMATCH".equals(code) || "NO_CARD".equals(code)) {
			SetupWizard.show(config, origin);
		}
		// PIN errors (PIN_*) and doctor-card mismatches stay local; every other
		// failure is reported to support automatically.
		String failed = code;
		// When the batch did not stop, the first per-item error code decides whether support is
		// notified.
		if (failed == null && out.get("results") instanceof List<?> l) {
			for (Object o : l) {
				if (o instanceof Map<?, ?> r && r.get("code") != null) {
					failed = String.valueOf(r.get("code"));
					break;
				}
			}
		}
		// WRONG_CARD and PIN_* failures come from the user's own card or PIN and are not reported.
		if (failed != null && !failed.startsWith("PIN_") && !"WRONG_CARD".equals(failed)) {
			Reporter.send(config, "sign", failed, String.valueOf(out.getOrDefault("stopped", "")));
		}
		return out;
	}

	private Map<String, Object> signInner(JsonNode body, String origin) {
		Map<String, Object> out = new LinkedHashMap<>();
		List<Map<String, Object>> results = new ArrayList<>();
		out.put("results", results);

		// Only one operation may touch the card at a time
		if (!KartKilidi.imzaIcin()) {
			out.put("stopped", "Başka bir imza işlemi sürüyor.");
			return out;
		}
		try {
			// Close any open PDF signing session before using the card
			imzaci.oturumuKapat();

			// Kill switch: a below-minimum version is not trusted to sign
			JsonNode latest = Updater.latest(config);
			// The version check comes before any card access, so a version below min_version never
			// reaches the PIN dialog or the card.
			if (latest != null && ServerClient.older(Config.VERSION, latest.path("min_version").asText("0"))) {
				// Make sure an update is under way.
				boolean started = Updater.running() || Updater.startUpdate(config, latest);
				out.put("stopped", started
					? "Programın bu sürümü artık kullanılamıyor; güncelleme başlatıldı. Güncelleme bitince yeniden deneyin."
					: "Programın bu sürümü artık kullanılamıyor ve yeni sürüm doğrulanamadı. Yeni sürümü indirme sayfasından elle kurun.");
				return out;
			}

			// No driver sees a card: prefer the Windows certificate store if it
			// lists certificates, otherwise report a missing reader driver.
			String library = Pkcs11Locator.findSeeing(config);
			if (library == null) {
				if (windows() && !CardSigner.windowsStoreCerts().isEmpty()) {
					return signWithWindowsStore(body, origin, out, results);
				}
				String missingDriver = CardReaders.missingDriverMessage(CardReaders.list());
				if (missingDriver != null) {
					out.put("code", "NO_DRIVER");
					out.put("stopped", missingDriver);
					return out;
				}
				// No driver sees a card and no reader lacks a driver, so any installed driver is
				// tried; a missing card then surfaces from CardSigner.
				library = Pkcs11Locator.find(config); // fall back to any installed driver
			}
			if (library == null) {
				out.put("code", "NO_DRIVER");
				out.put("stopped", "E-imza kartınızın sürücüsü bulunamadı. Sertifika firmanızın resmi sayfasından sürücüyü kurun.");
				return out;
			}
			// Driver built for another CPU architecture
			String archWarning = archWarning();
			if (archWarning != null) {
				out.put("code", "ARCH_MISMATCH");
				out.put("stopped", archWarning);
				return out;
			}

			JsonNode items = body.path("items");
			if (!items.isArray() || items.isEmpty()) {
				out.put("stopped", "İmzalanacak reçete yok.");
				return out;
			}

			// Locked or unset PIN stops here; other states may add a warning to the PIN dialog
			PinGuard.State guard = PinGuard.state(library);
			String blocked = PinGuard.blocker(guard);
			if (blocked != null) {
				out.put("code", guard == PinGuard.State.LOCKED ? "PIN_LOCKED" : "PIN_NOT_SET");
				out.put("stopped", blocked);
				return out;
			}
			// A stored PIN is used only when the PIN state is OK or unknown
			char[] pin = (guard == PinGuard.State.OK || guard == PinGuard.State.UNKNOWN) ? PinStore.load() : null;
			boolean fromStore = pin != null;
			boolean remember = false;
			if (pin == null) {
				PinDialog.Result r = PinDialog.ask(items.size(), PinGuard.warning(guard), origin);
				if (r == null) {
					out.put("stopped", "PIN girilmedi; imza iptal edildi.");
					return out;
				}
				pin = r.pin();
				remember = r.remember();
			}
			CardSigner card;
			try {
				card = new CardSigner(library, pin, null, ereceteSecici(origin, items.size()));
			} catch (CardSigner.PinException e) {
				// A stored PIN the card rejects is deleted so the next request asks the user
				// instead of trying the same PIN again.
				if (fromStore) {
					PinStore.delete();
				}
				out.put("code", e.code);
				out.put("stopped", e.getMessage());
				return out;
			} catch (CardSigner.SignerException e) {
				out.put("code", e.code);
				out.put("stopped", e.getMessage());
				return out;
			} catch (Exception e) {
				out.put("code", "SIGN_FAILED");
				out.put("stopped", Log.safe(e, "Beklenmeyen bir hata oluştu. Kartı çıkarıp yeniden takın ve tekrar deneyin; sorun sürerse destek ekibimize otomatik iletildi."));
				return out;
			}
			try (card) {
				// The PIN is saved only after the CardSigner constructor accepted it, so a PIN
				// that fails to open the card is never stored.
				if (remember) {
					PinStore.save(pin);
				}
				for (JsonNode item : items) {
					Map<String, Object> r = signOne(card, item, origin);
					results.add(r);
					String code = String.valueOf(r.get("code"));
					if (code.startsWith("PIN_")) {
						// A PIN error invalidates the stored PIN
						if (fromStore || remember) {
							PinStore.delete();
						}
						out.put("code", code);
						out.put("stopped", String.valueOf(r.get("message")));
						break;
					}
				}
			} finally {
				// Clears the PIN characters once the card is closed.
				Arrays.fill(pin, '\0');
			}
			return out;
		} finally {
			KartKilidi.birak();
		}
	}

	private Map<String, Object> signOne(CardSigner card, JsonNode item, String origin) {
		Map<String, Object> r = new LinkedHashMap<>();
		String token = item.path("token").asText();
		r.put("token", token);
		r.put("label", item.path("label").asText());
		try {
			byte[] xml = Base64.getDecoder().decode(item.path("xml").asText());

			// Server check: is this request real, and which doctor must sign?
			String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(xml));
			JsonNode v = ServerClient.verify(origin, token, sha);
			if (v == null) {
				r.put("ok", false);
				r.put("message", "Sunucu bu imza isteğini doğrulamadı (süresi dolmuş olabilir). Yeniden deneyin.");
				return r;
			}
			String expectedTc = v.path("signer_tc").asText("");
			// An empty signer_tc from the server means no doctor was named, and any inserted card
			// may sign the item.
			if (!expectedTc.isEmpty() && !expectedTc.equals(card.signerTc())) {
				r.put("ok", false);
				r.put("code", "WRONG_CARD");
				r.put("message", "Takılı e-imza kartı bu doktora ait değil.");
				return r;
			}

			r.put("signed", Base64.getEncoder().encodeToString(card.sign(xml)));
			r.put("ok", true);
			// Same 30-day threshold as the status warning.
			if (card.daysLeft() <= 30) {
				r.put("warning", "E-imza sertifikanızın süresi " + card.daysLeft() + " gün sonra doluyor; yenilemeyi unutmayın.");
			}
		} catch (CardSigner.SignerException e) {
			r.put("ok", false);
			r.put("code", e.code);
			r.put("message", e.getMessage());
		} catch (CardSigner.PinException e) {
			r.put("ok", false);
			r.put("code", e.code);
			r.put("message", e.getMessage());
		} catch (Exception e) {
			r.put("ok", false);
			r.put("code", "SIGN_FAILED");
			r.put("message", Log.safe(e, "Beklenmeyen bir hata oluştu. Kartı çıkarıp yeniden takın ve tekrar deneyin; sorun sürerse destek ekibimize otomatik iletildi."));
		}
		return r;
	}

	private void send(HttpExchange ex, int status, Object body, String origin) throws IOException {
		// The 403 replies in handle pass a null origin instead of the request's origin.
		if (config.saglikOriginAllowed(origin)) {
			// CORS and private-network headers only for allowed origins
			ex.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
			ex.getResponseHeaders().set("Vary", "Origin");
			ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, DELETE, OPTIONS");
			ex.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
			ex.getResponseHeaders().set("Access-Control-Allow-Private-Network", "true");
			ex.getResponseHeaders().set("Access-Control-Max-Age", "600");
		}
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		if (body == null) {
			// A length of -1 tells HttpExchange that no body follows. sendResponseHeaders must
			// come after every header is set.
			ex.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// The exact byte length is sent first, so the body is written with a fixed Content-Length.
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	// ================= PDF signing contract =================

	/**
	 * Handles the PDF signing contract paths.
	 * Headers are set on the response object BEFORE sendResponseHeaders.
	 */
	private void handlePdf(HttpExchange ex) throws IOException {
		String origin = ex.getRequestHeaders().getFirst("Origin");
		// Null for an origin that is not allowed. Every later reply passes this value, so CORS
		// headers are echoed only to allowed origins.
		String allowed = config.pdfOriginAllowed(origin) ? origin : null;
		try {
			if (!hostAllowed(ex)) {
				sendPdf(ex, 403, error("YASAK", "Geçersiz adres."), null, false);
				return;
			}
			if (allowed == null) {
				sendPdf(ex, 403, error("YASAK", "Bu site bu programı kullanamaz."), null, false);
				return;
			}
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();

			if (method.equals("OPTIONS")) {
				sendPdf(ex, 204, null, allowed, true);
				return;
			}

			switch (path) {
				case "/durum" -> {
					requireMethod(method, "GET");
					sendPdf(ex, 200, imzaci.durum(), allowed, false);
				}
				case "/sertifika" -> {
					requireMethod(method, "POST");
					JsonNode body = readJson(ex);
					if (!body.isObject()) {
						throw new AracHatasi("GECERSIZ_ISTEK", "Gövde bir JSON nesnesi olmalı.");
					}
					Map<String, Object> res = imzaci.sertifika(allowed, tckn(body));
					Log.write("pdf sertifika ok origin=" + allowed);
					sendPdf(ex, 200, res, allowed, false);
				}
				case "/imzala" -> {
					requireMethod(method, "POST");
					Imzaci.ImzaIstegi istek = imzaIstegi(readJson(ex));
					Map<String, Object> res = imzaci.imzala(allowed, istek);
					Log.write("pdf imza ok origin=" + allowed + " tbs=" + istek.tbs().length + "B");
					sendPdf(ex, 200, res, allowed, false);
				}
				default -> throw new AracHatasi("BULUNAMADI", "Bulunamadı.");
			}
		} catch (AracHatasi e) {
			// Unknown paths are answered but not logged.
			if (!"BULUNAMADI".equals(e.kod)) {
				Log.write("pdf istek hatasi kod=" + e.kod + " yol=" + ex.getRequestURI().getPath());
			}
			sendPdf(ex, e.httpDurum(), error(e.kod, e.getMessage()), allowed, false);
		} catch (Exception e) {
			Log.write("pdf beklenmeyen hata: " + e);
			sendPdf(ex, 500, error("IMZA_HATASI", Log.safe(e, "Beklenmeyen bir hata oluştu. Programı kapatıp yeniden açın.")), allowed, false);
		} finally {
			ex.close();
		}
	}

	private static void requireMethod(String method, String expected) throws AracHatasi {
		if (!method.equals(expected)) {
			throw new AracHatasi("GECERSIZ_ISTEK", "Bu adres yalnız " + expected + " kabul eder.");
		}
	}

	/** JSON body with the PDF contract's size and shape limits. */
	private static JsonNode readJson(HttpExchange ex) throws AracHatasi, IOException {
		// String.valueOf turns a missing Content-Type into "null", which is rejected. Requiring
		// application/json also makes browsers send a CORS preflight before a cross-site POST.
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
		if (!type.startsWith("application/json")) {
			throw new AracHatasi("GECERSIZ_ISTEK", "İstek application/json olmalı.");
		}
		// Reads one byte past the limit so an oversized body can be told apart from one that is
		// exactly at it. A 1,000,000-byte body is accepted; a 1,000,001-byte body is rejected
		// without reading the rest.
		byte[] raw = ex.getRequestBody().readNBytes(GOVDE_SINIRI + 1);
		if (raw.length > GOVDE_SINIRI) {
			throw new AracHatasi("GECERSIZ_ISTEK", "İstek çok büyük.");
		}
		// An empty body reads as {}. /sertifika then sees no tckn, and /imzala fails on the
		// missing tbs.
		if (raw.length == 0) {
			return JSON.createObjectNode();
		}
		try {
			return JSON.readTree(raw);
		} catch (Exception e) {
			throw new AracHatasi("GECERSIZ_ISTEK", "Geçersiz JSON.");
		}
	}

	/** Optional field: absent/empty → null, else exactly 11 digits. */
	static String tckn(JsonNode body) throws AracHatasi {
		JsonNode t = body.get("tckn");
		if (t == null || t.isNull() || (t.isTextual() && t.asText().isBlank())) {
			return null;
		}
		// Only a JSON string qualifies, checked after trimming. " 12345678901 " is accepted as
		// "12345678901", but the number 12345678901 is rejected.
		if (t.isTextual() && t.asText().trim().matches("\\d{11}")) {
			return t.asText().trim();
		}
		throw new AracHatasi("GECERSIZ_ISTEK", "T.C. Kimlik No (tckn) 11 rakam olmalı.");
	}

	/** Validates the /imzala body into a signing request. */
	static Imzaci.ImzaIstegi imzaIstegi(JsonNode body) throws AracHatasi {
		if (body == null || !body.isObject()) {
			throw new AracHatasi("GECERSIZ_ISTEK", "Gövde bir JSON nesnesi olmalı.");
		}
		JsonNode tbsNode = body.get("tbs");
		if (tbsNode == null || !tbsNode.isTextual() || tbsNode.asText().isBlank()) {
			throw new AracHatasi("GECERSIZ_ISTEK", "İmzalanacak veri (tbs) eksik.");
		}
		byte[] tbs = base64(tbsNode.asText(), "tbs");
		// Checked after decoding: 1 to 65,536 bytes. Roughly 87,384 base64 characters decode to
		// that limit.
		if (tbs.length == 0 || tbs.length > TBS_SINIRI) {
			throw new AracHatasi("GECERSIZ_ISTEK", "İmzalanacak verinin (tbs) boyutu geçersiz.");
		}
		// If given, the digest algorithm must be SHA-256.
		JsonNode algo = body.get("ozetAlgoritmasi");
		// Hyphens are removed and case is ignored, so "SHA-256", "sha256" and "SHA256" all pass.
		// An absent or null field is accepted.
		if (algo != null && !algo.isNull() && !"SHA256".equalsIgnoreCase(algo.asText().replace("-", ""))) {
			throw new AracHatasi("GECERSIZ_ISTEK", "Yalnız SHA256 özet algoritması desteklenir.");
		}
		JsonNode nameNode = body.get("belgeAdi");
		// A non-string belgeAdi, or a name that is empty once cleaned (for example only control
		// characters), counts as missing.
		String name = nameNode != null && nameNode.isTextual() ? cleanName(nameNode.asText()) : "";
		if (name.isEmpty()) {
			throw new AracHatasi("GECERSIZ_ISTEK", "Belge adı (belgeAdi) eksik.");
		}
		byte[] cert = null;
		JsonNode certNode = body.get("sertifika");
		if (certNode != null && !certNode.isNull()) {
			if (!certNode.isTextual()) {
				throw new AracHatasi("GECERSIZ_ISTEK", "Sertifika base64 metin olmalı.");
			}
			cert = base64(certNode.asText(), "sertifika");
		}
		return new Imzaci.ImzaIstegi(tbs, name, cert);
	}

	/** Replaces control and format characters (bidi, zero-width, tags), collapses spaces and truncates. */
	static String cleanName(String s) {
		// Each control or format character becomes a space first, so words it separated stay apart
		// after the spaces are collapsed.
		String t = s.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").replaceAll("\\s+", " ").trim();
		// Keeps 199 characters and adds an ellipsis, so the result is never longer than
		// BELGE_ADI_SINIRI. A 250-character name becomes 199 characters plus "…", which is 200.
		return t.length() > BELGE_ADI_SINIRI ? t.substring(0, BELGE_ADI_SINIRI - 1) + "…" : t;
	}

	private static byte[] base64(String s, String field) throws AracHatasi {
		try {
			// Surrounding whitespace is trimmed. The basic decoder still rejects line breaks
			// inside the value.
			return Base64.getDecoder().decode(s.trim());
		} catch (IllegalArgumentException e) {
			throw new AracHatasi("GECERSIZ_ISTEK", "'" + field + "' geçerli base64 değil.");
		}
	}

	/** Error body is {"hata": <human text>, "kod": <code>}. */
	static Map<String, Object> error(String kod, String mesaj) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("hata", mesaj);
		m.put("kod", kod);
		return m;
	}

	/** Like {@link #send}, with CORS for the PDF contract; preflight also gets methods, headers and {@code Max-Age}. */
	private void sendPdf(HttpExchange ex, int status, Object body, String origin, boolean preflight) throws IOException {
		Headers h = ex.getResponseHeaders();
		if (origin != null) {
			h.set("Access-Control-Allow-Origin", origin);
			h.set("Vary", "Origin");
			// Method, header, private-network and max-age headers are sent only on preflight
			// replies; ordinary replies carry just the origin and Vary.
			if (preflight) {
				h.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
				h.set("Access-Control-Allow-Headers", "Content-Type");
				h.set("Access-Control-Allow-Private-Network", "true");
				h.set("Access-Control-Max-Age", "600");
			}
		}
		h.set("Cache-Control", "no-store");
		// Stops browsers from treating the JSON reply as another content type.
		h.set("X-Content-Type-Options", "nosniff");
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
		h.set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
