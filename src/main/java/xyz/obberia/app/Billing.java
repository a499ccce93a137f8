/*
 * Builds, signs and sends billing requests, then checks the server's JSON reply against a strict
 * shape before returning it. request is the entry point: it checks the action and data with
 * allowed$app and takes a token from the current source. It then draws a random nonce and has
 * signedBody$app produce a body carrying an HMAC keyed by the token and an ECDSA signature from a
 * per-installation key in the Android keystore. post sends the body over HTTPS, bounds and parses
 * the reply, and validates the unpacked map with publicResponse$app and its helper predicates.
 * Every failure reaches the caller as a CmdError coded FAILURE or NETWORK.
 */
package xyz.obberia.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class Billing {
	/**
	 * Single shared instance; the private constructor prevents others, and several methods call
	 * through it.
	 */
	public static final Billing INSTANCE = new Billing();
	/**
	 * Error code for every failure that is not a network failure; request maps all CmdError codes
	 * to this or NETWORK.
	 */
	public static final String FAILURE = "unavailable";
	/**
	 * Keystore alias under which installationKey stores and reloads the signing key pair; a
	 * different alias means a fresh key is generated.
	 */
	private static final String ALIAS = "xyz.obberia.app.device.v10";
	private static final String ENDPOINT = "https://www.billing-host.example/app/device-v11.php";
	private static final String HEX = "0123456789abcdef";
	/**
	 * Error code used when the transport throws an IOException or the server answers with a
	 * retryable status.
	 */
	private static final String NETWORK = "billing_network";
	private static final String STORE = "AndroidKeyStore";
	/**
	 * Largest accepted response body in bytes (65536); post rejects a reply as soon as the next
	 * chunk would pass it.
	 */
	private static final int LIMIT = 64 * 1024;
	private static final SecureRandom random = new SecureRandom();
	/**
	 * Must match the whole source; group 1 is the token of 8 to 255 URL-safe characters that
	 * token$app returns.
	 */
	private static final Regex sourcePattern = new Regex("https://(?:[A-Za-z0-9-]+\\.)*(?:nimbal-shop\\.example|nimbal-main\\.example)/([A-Za-z0-9_-]{8,255})");
	private static final Regex tokenPattern = new Regex("[A-Za-z0-9_-]{8,255}");
	/**
	 * Exactly 32 lowercase hex characters; id() uses it for ids, and the 16-byte nonce hexes to
	 * exactly this length.
	 */
	private static final Regex intentIdPattern = new Regex("[a-f0-9]{32}");
	private static final Regex errorCode = new Regex("[a-z0-9_]{1,64}");
	private static final Set<String> methods = SetsKt.setOf("balance", "sbp", "qr", "card");
	private static final Set<String> plans = SetsKt.setOf("vpn", "combo", "family");
	/**
	 * Plans the server may report but that quote and capabilities accept only when the operations
	 * are limited to topup.
	 */
	private static final Set<String> cabinetOnlyPlans = SetsKt.setOf("international", "trial", "custom");
	/**
	 * Month counts accepted for renew and change quotes.
	 */
	private static final Set<Integer> terms = SetsKt.setOf(1, 3, 6, 12);
	private static final Set<String> operations = SetsKt.setOf("topup", "slots", "renew", "change");
	private static final Set<String> states = SetsKt.setOf("pending", "fulfilled", "cancelled", "expired");
	private static final Regex codePattern = new Regex("[0-9]{6}");
	/**
	 * Expected device_name form, e.g. "Android · 1A2B3C": a platform word, the separator, then six
	 * uppercase hex digits.
	 */
	private static final Regex labelPattern = new Regex("(Android|Windows) · [0-9A-F]{6}");

	private Billing() {
	}

	/**
	 * Returns the request body plus the proof, ref and hw values that post later uses to screen
	 * the reply; the server must rebuild the same payload text to verify both the MAC and the
	 * signature.
	 */
	public final SignedRequest signedBody$app(String action, Map<String, ? extends Object> data, String source, String id, long timestamp, String nonce, KeyPair keyPair)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Rejects bad data, a malformed token, an id or nonce that is not 32 lowercase hex
		// characters, and a timestamp of zero or less.
		if (!(allowed$app(action, data))
				|| !(tokenPattern.matches(source))
				|| !(id(id))
				|| !(timestamp > 0L)
				|| !(id(nonce))) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		// Sorting the entries by key through a TreeMap makes the data text independent of the
		// caller's map order; each entry is rendered by entryText and the same text goes into both
		// the payload and the body.
		String raw = CollectionsKt.joinToString(new TreeMap<>(data).entrySet(), ",", "{", "}", -1, "...", Billing::entryText);
		ECPublicKey key = (ECPublicKey) keyPair.getPublic();
		// Only a 256-bit curve is allowed, so each coordinate fits the 64 hex digits that
		// coordinate pads to.
		if (key.getParams().getCurve().getField().getFieldSize() != 256) throw new IllegalArgumentException("Failed requirement.");
		// Uncompressed point form: "04" followed by X and Y as 64 hex digits each, 130 characters
		// in all.
		String pub = "04" + coordinate(key.getW().getAffineX()) + coordinate(key.getW().getAffineY());
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// The body carries only the hex SHA-256 of the id as hw, never the id itself.
		byte[] id256 = digest.digest(id.getBytes(Charsets.UTF_8));
		String hw = hex(id256);
		Mac mac = Mac.getInstance("HmacSHA256");
		String ref;
		// The token bytes serve both as the HMAC key and as input to ref; they are zeroed in the
		// finally block even if init throws.
		byte[] secret = source.getBytes(Charsets.UTF_8);
		try {
			// MessageDigest resets after digest(), so reusing it here does not mix in the id bytes
			// hashed above.
			ref = hex(digest.digest(secret));
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		} finally {
			Arrays.fill(secret, (byte) 0);
		}
		// Fixed line order: version tag, action, timestamp, nonce, platform, public key, ref, hw,
		// then the data text.
		String payload = "obberia-device-v11\n" + action + "\n" + timestamp + "\n" + nonce + "\nAndroid\n" + pub + "\n" + ref + "\n"
				+ hw + "\n" + raw;
		// proof is the HMAC-SHA256 of the payload, hex encoded.
		byte[] messageMac = mac.doFinal(payload.getBytes(Charsets.UTF_8));
		String proof = hex(messageMac);
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(keyPair.getPrivate());
		// The ECDSA signature covers the payload plus the proof, so it binds the token-keyed MAC
		// to this device key.
		signature.update((payload + "\n" + proof).getBytes(Charsets.UTF_8));
		// Body fields are written in a fixed order, and the data text is inserted exactly as it
		// was MACed.
		byte[] message = ("{\"action\":\"" + action + "\",\"data\":" + raw + ",\"timestamp\":" + timestamp + ",\"nonce\":\"" + nonce
				+ "\",\"platform\":\"Android\",\"pub\":\"" + pub + "\",\"ref\":\"" + ref + "\",\"hw\":\"" + hw
				+ "\",\"proof\":\"" + proof + "\",\"sig\":\"" + INSTANCE.hex(signature.sign()) + "\"}").getBytes(Charsets.UTF_8);
		return new SignedRequest(message, proof, ref, hw);
	}

	/**
	 * Accepts only the exact data shape each action allows; an unknown action falls through to
	 * false.
	 */
	public final boolean allowed$app(String action, Map<String, ?> data) {
		switch (action) {
			// pair and resolve take no data at all.
			case "pair": case "resolve": return (data.isEmpty());
			// status and cancel take exactly one entry, an order_id of 32 lowercase hex
			// characters.
			case "status": return (data.size() == 1) && id(data.get("order_id"));
			case "quote": {
				Object operation = data.get("operation");
				// Branches on the operation string: "renew" needs two entries with months from
				// terms; "slots" needs an Integer extra from 1 to 4; "topup" needs an Integer
				// amount from 1000 to 1000000; "change" needs four entries with months, plan and
				// devices, where devices must be 10 for "family" and 2 to 6 otherwise.
				return Intrinsics.areEqual(operation, "renew")
						? data.size() == 2 && CollectionsKt.contains(terms, data.get("months"))
						: Intrinsics.areEqual(operation, "slots")
						? data.size() == 2
						&& (data.get("extra") instanceof Integer && 1 <= ((int) data.get("extra")) && ((int) data.get("extra")) < 5)
						: Intrinsics.areEqual(operation, "topup")
						? data.size() == 2
						&& (data.get("amount") instanceof Integer && 1000 <= ((int) data.get("amount")) && ((int) data.get("amount")) < 1000001)
						: Intrinsics.areEqual(operation, "change")
						? data.size() == 4
						&& CollectionsKt.contains(terms, data.get("months")) && CollectionsKt.contains(plans, data.get("plan"))
						&& (Intrinsics.areEqual(data.get("plan"), "family") && ((Object) (data.get("devices"))) instanceof Integer
							&& ((int) data.get("devices")) == 10
						|| !Intrinsics.areEqual(data.get("plan"), "family") && ((Object) (data.get("devices"))) instanceof Integer
							&& 2 <= ((int) data.get("devices")) && ((int) data.get("devices")) < 7)
						: false;
			}
			case "remove": return data.size() == 1 && id(data.get("device_id"));
			// order takes exactly three entries: a 32-hex quote_id, a method from methods and a
			// Boolean confirm_downgrade.
			case "order": return data.size() == 3 && id(data.get("quote_id"))
					&& CollectionsKt.contains(methods, data.get("method")) && data.get("confirm_downgrade") instanceof Boolean;
			case "cancel": return data.size() == 1 && id(data.get("order_id"));
		}
		return false;
	}

	/**
	 * The envelope must hold exactly a String action and a JSON object data; any failure is
	 * rethrown as a CmdError coded NETWORK or FAILURE.
	 */
	public final JSONObject request(JSONObject envelope, String id, Function0<String> source) {
		try {
			try {
				String action = envelope.opt("action") instanceof String s ? s : null;
				if (action == null) throw new CmdError(FAILURE);
				JSONObject object = envelope.optJSONObject("data");
				if (object == null) throw new CmdError(FAILURE);
				if (!(envelope.length() == 2)) throw new IllegalArgumentException("Failed requirement.");
				Map<String, Object> data = new LinkedHashMap<>();
				// Values are copied unconverted, so numbers stay as the JSON parser produced them
				// and allowed$app's Integer checks apply to them.
				for (Iterator<String> names = object.keys(); names.hasNext(); ) {
					String name = names.next();
					data.put(name, object.opt(name));
				}
				if (!allowed$app(action, data)) throw new IllegalArgumentException("Failed requirement.");
				// The source value is read once here and checked against a fresh read after
				// signing and after the post, so a reply is dropped as FAILURE if the source
				// changed meanwhile.
				String currentSource = (String) source.invoke();
				if (currentSource == null) throw new CmdError(FAILURE);
				String token = token$app(currentSource);
				if (token == null) throw new CmdError(FAILURE);
				// 16 random bytes hex to 32 characters, the form signedBody$app requires of a
				// nonce.
				byte[] nonceBytes = new byte[16];
				random.nextBytes(nonceBytes);
				String nonce = hex(nonceBytes);
				// The timestamp is in whole seconds.
				SignedRequest request = signedBody$app(action, data, token, id, System.currentTimeMillis() / 1000L, nonce, installationKey());
				if (!(Intrinsics.areEqual(source.invoke(), currentSource))) throw new CmdError(FAILURE);
				JSONObject response;
				try {
					response = INSTANCE.post(action, request, token, id);
				} catch (CharacterCodingException ignored) {
					throw new CmdError(FAILURE);
				} catch (IOException ignored) {
					throw new CmdError(NETWORK);
				}
				if (!(Intrinsics.areEqual(source.invoke(), currentSource))) throw new CmdError(FAILURE);
				return response;
			} catch (CmdError e) {
				// Normalizes any CmdError code to exactly NETWORK or FAILURE.
				throw new CmdError(Intrinsics.areEqual(e.getCode(), NETWORK) ? NETWORK : FAILURE);
			} catch (Exception e) {
				throw new CmdError(FAILURE);
			} catch (StackOverflowError e) {
				throw new CmdError(FAILURE);
			}
		} catch (CmdError e) {
			// rethrow lets the CmdError escape even though request declares no exceptions.
			throw rethrow(e);
		}
	}

	/**
	 * Returns the stored key pair for ALIAS, or generates one on first use; synchronized so two
	 * concurrent first calls cannot both generate.
	 */
	private synchronized KeyPair installationKey()
			throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
			CertificateException {
		KeyStore keyStore = KeyStore.getInstance(STORE);
		// The keystore must be loaded before it can be queried; null means no input stream or
		// password.
		keyStore.load(null);
		if (keyStore.containsAlias(ALIAS))
			return new KeyPair(keyStore.getCertificate(ALIAS).getPublicKey(), (PrivateKey) keyStore.getKey(ALIAS, null));
		// A P-256 signing key with SHA-256, matching SHA256withECDSA and the 256-bit check in
		// signedBody$app.
		KeyGenParameterSpec specification = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
				.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
				.setDigests(KeyProperties.DIGEST_SHA256)
				.build();
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE);
		generator.initialize(specification);
		return generator.generateKeyPair();
	}

	private JSONObject post(String action, SignedRequest request, String source, String id)
			throws IOException, JSONException, CmdError {
		// Bodies over 4096 bytes are refused before any connection is opened.
		if (!(request.getBytes().length <= 4096)) throw new IllegalArgumentException("Failed requirement.");
		HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection(Proxy.NO_PROXY);
		JSONObject response;
		try {
			// Redirects are not followed, so a 3xx reply fails the 200 check below as FAILURE.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(24000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Cache-Control", "no-store");
			// The fixed length lets the body stream without buffering and sets Content-Length to
			// the exact byte count.
			connection.setFixedLengthStreamingMode(request.getBytes().length);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(request.getBytes());
			}
			int code = connection.getResponseCode();
			// -1, 408 and any 5xx count as network trouble (NETWORK); every other status except
			// 200 is FAILURE.
			if (code == -1 || code == 408 || 500 <= code && code < 600) throw new IOException();
			if (!(code == 200)) throw new IllegalArgumentException("Failed requirement.");
			String contentType = connection.getContentType();
			String mediaType = contentType != null ? StringsKt.trim((CharSequence) StringsKt.substringBefore(contentType, ';', contentType)).toString() : null;
			// The media type must equal application/json, ignoring case.
			if (!(!(mediaType == null) && mediaType.equalsIgnoreCase("application/json")))
				throw new IllegalArgumentException("Failed requirement.");
			byte[] bytes;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) >= 0) {
					// Checked before writing; e.g. with 63000 bytes held, any chunk over 2536
					// bytes fails.
					if (count > LIMIT - output.size()) throw new IllegalArgumentException("Failed requirement.");
					output.write(buffer, 0, count);
				}
			}
			bytes = output.toByteArray();
			String text = StringsKt.decodeToString(bytes, 0, bytes.length, true);
			JSONTokener tokener = new JSONTokener(text);
			// The reply must be one JSON object; nextClean returning 0 means nothing follows it.
			Object value = tokener.nextValue();
			response = value instanceof JSONObject ? ((JSONObject) value) : null;
			if (response == null) throw new CmdError(FAILURE);
			if (!(tokener.nextClean() == 0)) throw new IllegalArgumentException("Failed requirement.");
			// Screens the reply text with SignedRequest.safeResponse against the token, the id and
			// this request's derived values.
			if (!(request.safeResponse(response.toString(), source, id))) throw new IllegalArgumentException("Failed requirement.");
			// Unpacking turns JSON types into plain maps, lists and nulls, nested at most four
			// levels deep.
			Map<?, ?> unpacked = (Map<?, ?>) unpack(response, 0);
			if (!(publicResponse$app(action, unpacked))) throw new IllegalArgumentException("Failed requirement.");
		} finally {
			// Disconnects on every path, including thrown requirement failures.
			connection.disconnect();
		}
		return response;
	}

	/**
	 * An error reply must hold exactly ok=false and an error code of 1 to 64 lowercase letters,
	 * digits or underscores; a success needs ok=true and sandbox=false plus the action-specific
	 * shape.
	 */
	public final boolean publicResponse$app(String action, Map<?, ?> value) {
		if (Intrinsics.areEqual(value.get("ok"), Boolean.FALSE)) return (value.size() == 2 && errorCode.matches(value.get("error") instanceof String error ? error : ""));
		if (!(Intrinsics.areEqual(value.get("ok"), Boolean.TRUE))
				|| !(Intrinsics.areEqual(value.get("sandbox"), Boolean.FALSE))) return false;
		switch (action) {
			case "pair":
			case "resolve":
			case "remove": {
				// An untrusted device's reply must hold exactly the seven base keys; a trusted one
				// must hold the keys in deviceData, with each device, the capabilities and all
				// numeric fields checked.
				Set<String> deviceData = SetsKt.plus(SetsKt.setOf("ok", "sandbox", "channel", "trusted", "device_id", "device_name", "pairing"),
						SetsKt.setOf("devices", "plan", "limit", "max_devices", "balance", "methods", "operations", "min_topup", "expires_at", "pending"));
				return ((value.get("trusted") instanceof Boolean)
						&& CollectionsKt.contains(SetsKt.setOf("web", "tg"), value.get("channel"))
						&& (id(value.get("device_id")))
						&& (name(value.get("device_name")))
						&& (pairing(value.get("pairing")))
						&& (!((boolean) value.get("trusted"))
							? Intrinsics.areEqual(value.keySet(), SetsKt.setOf("ok", "sandbox", "channel", "trusted", "device_id", "device_name", "pairing"))
							: Intrinsics.areEqual(value.keySet(), deviceData)
							&& (value.get("devices") instanceof List<?> devices
								&& devices.stream().allMatch(INSTANCE::device))
							&& (INSTANCE.capabilities(value))
							&& (number(value.get("limit")))
							&& (number(value.get("max_devices")))
							&& (number(value.get("balance")))
							&& (number(value.get("expires_at"))))
				);
			}
			case "quote":
				return (quote(value));
			case "order":
			case "status":
			case "cancel":
				return (order(value));
		}
		return false;
	}

	/**
	 * True only for a String of 32 lowercase hex characters.
	 */
	private boolean id(Object value) {
		return ((value instanceof String) && (intentIdPattern.matches((CharSequence) value)));
	}

	/**
	 * Accepts null, or a map with exactly code (six digits) and a non-negative expires_at.
	 */
	private boolean pairing(Object value) {
		return ((value instanceof Map)
				&& (Intrinsics.areEqual(((Map<?, ?>) value).keySet(), SetsKt.setOf("code", "expires_at")))
				&& (codePattern.matches(((Map<?, ?>) value).get("code") instanceof String code ? code : ""))
				&& (number(((Map<?, ?>) value).get("expires_at"))))
				|| value == null;
	}

	private boolean name(Object value) {
		return ((value instanceof String) && (labelPattern.matches((CharSequence) value)));
	}

	/**
	 * Enforces consistency between the offered operations and payment methods: both lists are
	 * empty or both non-empty, and min_topup lies in 1000 to 1000000. The tg channel cannot offer
	 * change, topup needs some method other than balance, and a cabinet-only plan allows at most
	 * topup. A non-null pending must be a valid order whose status is pending, and only while some
	 * operation is offered.
	 */
	private boolean capabilities(Map<?, ?> value) {
		Object methods = value.get("methods");
		Object operations = value.get("operations");
		List<?> installed = operations instanceof List l ? l : null;
		List<?> installedMethods = methods instanceof List l ? l : null;
		if (installedMethods == null) return false;
		if (installed == null) return false;
		Object minimum = value.get("min_topup");
		return (unique(installed, Billing.operations)
				&& unique(installedMethods, Billing.methods)
				&& (installed.isEmpty() == installedMethods.isEmpty())
				&& (number(minimum))
				&& (1000L <= ((Number) minimum).longValue() && ((Number) minimum).longValue() < 1000001L))
				&& (!Intrinsics.areEqual(value.get("channel"), "tg") || !installed.contains("change"))
				&& (!installed.contains("topup")
					|| !installedMethods.isEmpty() && installedMethods.stream().anyMatch(method -> !Intrinsics.areEqual(method, "balance")))
				&& (value.get("plan") instanceof String plan
					&& (plans.contains(plan) || cabinetOnlyPlans.contains(plan)
						&& (installed.isEmpty() || installed.stream().allMatch("topup"::equals))))
				&& (value.get("pending") == null || !installed.isEmpty()
					&& order(value.get("pending")) && Intrinsics.areEqual(((Map<?, ?>) value.get("pending")).get("status"), "pending"));
	}

	/**
	 * No more entries than allowed, all Strings from allowed, and no duplicates; e.g.
	 * ["card","card"] fails because its set has size 1, not 2. An empty list passes.
	 */
	private boolean unique(List<?> values, Set<String> allowed) {
		return (values.size() <= allowed.size())
				&& (values.isEmpty() || values.stream().allMatch(value -> value instanceof String s && allowed.contains(s)))
				&& (new LinkedHashSet<>(values).size() == values.size());
	}

	/**
	 * Accepts a non-negative Integer, or a Long from 0 up to but excluding 9007199254740992; any
	 * other type, such as Double, fails.
	 */
	private boolean number(Object value) {
		return (value instanceof Integer && ((int) value) >= 0)
				|| (value instanceof Long && 0L <= ((long) value) && ((long) value) < 9007199254740992L);
	}

	/**
	 * A quote must hold exactly the twelve listed keys. limit may be zero only for topup, where
	 * cabinet-only plans are also allowed and balance may not be offered as a method. amount and
	 * expires_at must be positive, and at least one method must be offered.
	 */
	private boolean quote(Map<?, ?> value) {
		Object renew = value.get("operation");
		Object methods = value.get("methods");
		List<?> installedMethods = methods instanceof List l ? l : null;
		String plan = value.get("plan") instanceof String s ? s : null;
		return !(installedMethods == null)
				&& !(plan == null)
				&& (Intrinsics.areEqual(value.keySet(), SetsKt.setOf("ok", "sandbox", "quote_id", "operation", "plan", "limit",
					"months", "amount", "balance", "methods", "downgrade", "expires_at")))
				&& (id(value.get("quote_id")))
				&& (CollectionsKt.contains(Billing.operations, value.get("operation")))
				&& (plans.contains(plan) || Intrinsics.areEqual(renew, "topup") && cabinetOnlyPlans.contains(plan))
				&& (Intrinsics.areEqual(renew, "topup") ? number(value.get("limit")) : positive(value.get("limit")))
				&& (number(value.get("months")))
				&& (positive(value.get("amount")))
				&& (number(value.get("balance")))
				&& (!installedMethods.isEmpty())
				&& (unique(installedMethods, Billing.methods))
				&& (!Intrinsics.areEqual(renew, "topup") || !installedMethods.contains("balance"))
				&& (value.get("downgrade") instanceof Boolean)
				&& (positive(value.get("expires_at")));
	}

	/**
	 * A valid number that is also greater than zero.
	 */
	private boolean positive(Object value) {
		return (number(value)) && (((Number) value).longValue() > 0L);
	}

	/**
	 * Each device map holds exactly five keys, with name and platform limited to 128 and 64 code
	 * points of panel-safe text.
	 */
	private boolean device(Object value) {
		return (value instanceof Map) && (Intrinsics.areEqual(((Map<?, ?>) value).keySet(), SetsKt.setOf("id", "name", "platform", "trusted", "current")))
				&& (id(((Map<?, ?>) value).get("id")))
				&& (panelLabel(((Map<?, ?>) value).get("name"), 128))
				&& (panelLabel(((Map<?, ?>) value).get("platform"), 64))
				&& (((Map<?, ?>) value).get("trusted") instanceof Boolean)
				&& (((Map<?, ?>) value).get("current") instanceof Boolean);
	}

	/**
	 * Besides the field checks, a balance payment is valid only when the operation is not topup
	 * and the status is not pending.
	 */
	private boolean order(Object value) {
		return ((value instanceof Map)
				&& (Intrinsics.areEqual(((Map<?, ?>) value).keySet(), SetsKt.setOf("ok", "sandbox", "order_id", "operation", "method", "amount", "status", "expires_at")))
				&& (Intrinsics.areEqual(((Map<?, ?>) value).get("ok"), Boolean.TRUE))
				&& (Intrinsics.areEqual(((Map<?, ?>) value).get("sandbox"), Boolean.FALSE))
				&& (id(((Map<?, ?>) value).get("order_id")))
				&& (CollectionsKt.contains(Billing.operations, ((Map<?, ?>) value).get("operation")))
				&& (CollectionsKt.contains(Billing.methods, ((Map<?, ?>) value).get("method")))
				&& (positive(((Map<?, ?>) value).get("amount")))
				&& (CollectionsKt.contains(states, ((Map<?, ?>) value).get("status")))
				&& (positive(((Map<?, ?>) value).get("expires_at")))
				&& (!Intrinsics.areEqual(((Map<?, ?>) value).get("method"), "balance") || !Intrinsics.areEqual(((Map<?, ?>) value).get("operation"), "topup")
					&& !Intrinsics.areEqual(((Map<?, ?>) value).get("status"), "pending")));
	}

	/**
	 * Rejects non-Strings, strings failing we.P or we.J, and any string longer than maximum code
	 * points.
	 */
	private boolean panelLabel(Object value, int maximum) {
		if (!(value instanceof String s)
				|| StringsKt.isBlank(s)
				|| s.codePointCount(0, s.length()) > maximum
				|| StringsKt.contains(s, "://", false)) return false;
		// Rejects control characters, markup characters and bidirectional formatting marks
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isISOControl(c) || StringsKt.contains("<>\\", c, false)
					|| c == 1564 || ('\u200e' <= c && c < '\u2010') || ('\u202a' <= c && c < '\u202f')
					|| ('\u2066' <= c && c < '\u206a')) return false;
		}
		return true;
	}

	/**
	 * Depth starts at 0 for the reply object and each nested object or array adds 1; anything
	 * deeper than 4 fails. JSONObject.NULL becomes null, which is what the pending null check
	 * expects.
	 */
	private Object unpack(Object value, int depth) {
		if (!(depth <= 4)) throw new IllegalArgumentException("Failed requirement.");
		if (value == JSONObject.NULL) return null;
		if (value instanceof JSONObject object) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Iterator<String> names = object.keys(); names.hasNext(); ) {
				String name = names.next();
				map.put(name, INSTANCE.unpack(object.opt(name), depth + 1));
			}
			return map;
		}
		if (value instanceof JSONArray array) {
			List<Object> list = new ArrayList<>(array.length());
			for (int index = 0; index < array.length(); index++) {
				list.add(INSTANCE.unpack(array.opt(index), depth + 1));
			}
			return list;
		}
		return value;
	}

	/**
	 * Holds the body bytes and the derived values a reply is screened against.
	 */
	public static final class SignedRequest {
		private final byte[] bytes;
		private final String proof;
		private final String ref;
		private final String hw;

		public SignedRequest(byte[] bytes, String proof, String ref, String hw) {
			this.bytes = bytes;
			this.proof = proof;
			this.ref = ref;
			this.hw = hw;
		}

		public final byte[] getBytes() {
			return this.bytes;
		}

		/**
		 * True only when none of the we.J checks against the token, id, ref, hw or proof holds.
		 */
		public final boolean safeResponse(String response, String source, String id) {
			return (!StringsKt.contains(response, source, false)) && (!StringsKt.contains(response, id, false))
					&& (!StringsKt.contains(response, this.ref, false)) && (!StringsKt.contains(response, this.hw, false))
					&& (!StringsKt.contains(response, this.proof, false));
		}
	}

	@SuppressWarnings("unchecked")
	public final <T> T transport$app(Function0<?> code) throws CmdError {
		try {
			return (T) code.invoke();
		} catch (Exception e) {
			if (e instanceof CharacterCodingException) throw new CmdError(FAILURE);
			if (e instanceof IOException) throw new CmdError(NETWORK);
			throw e;
		}
	}

	/**
	 * Returns the token captured from a source that matches sourcePattern in full, otherwise null.
	 */
	public final String token$app(String source) {
		Matcher matcher = sourcePattern.toPattern().matcher(source);
		return matcher.matches() ? matcher.group(1) : null;
	}

	/**
	 * Only String, Integer and Boolean values are allowed; e.g. months 12 renders as "months":12,
	 * and a String value is wrapped in quotes as it stands.
	 */
	private static CharSequence entryText(Map.Entry<String, ?> entry) {
		Object value = entry.getValue();
		if (!(value instanceof String) && !(value instanceof Integer) && !(value instanceof Boolean)) throw rethrow(new CmdError(FAILURE));
		return '\"' + entry.getKey() + "\":" + (value instanceof String ? '\"' + ((String) value) + '\"' : value.toString());
	}

	/**
	 * Left-pads to 64 hex digits, e.g. a 62-digit value gets two leading zeros; negative or
	 * wider-than-256-bit values fail.
	 */
	private String coordinate(BigInteger value) {
		if (!(value.signum() >= 0 && value.bitLength() <= 256)) throw new IllegalArgumentException("Failed requirement.");
		String digits = value.toString(16);
		StringBuilder builder = new StringBuilder(64);
		for (int i = digits.length(); i < 64; i++) {
			builder.append('0');
		}
		return builder.append(digits).toString();
	}

	/**
	 * Two lowercase hex digits per byte; e.g. byte -1 masks to 255, giving "ff".
	 */
	private String hex(byte[] value) {
		StringBuilder builder = new StringBuilder(value.length * 2);
		for (byte b : value) {
			builder.append("0123456789abcdef".charAt((b & 255) >>> 4)).append("0123456789abcdef".charAt(b & 15));
		}
		return builder.toString();
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is thrown unchanged; callers
		// write throw rethrow(e) so the compiler sees the statement as ending the method.
		throw (T) thrown;
	}
}
