/*
 * Looks up the public IP, country, city and coordinates, either through a Vxcore handle or over a
 * direct connection, and checks plain TCP reachability. exitInfo and homeInfo follow one plan:
 * query the first lookup service in the requested language, and only if that yields no parsed
 * result, query the second service and parse its differently shaped reply. Network, status and
 * JSON failures turn into null, except that a failure opening a direct URL connection propagates
 * unchecked.
 */
package xyz.obberia.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import xyz.obberia.vxcore.Vxcore;

public final class Net {
	/**
	 * Shared instance through which the static entry points reach the private helpers.
	 */
	public static final Net INSTANCE = new Net();

	private Net() { }

	  // fetches the url through the tunnel and returns the body of a 200 reply
	  private static final String fetchJson(long handle, String url) {
		  Object body;
		  try {
			  // Vxcore.fetch must return JSON text with status and body fields; a status other
			  // than 200, unparsable text or any exception from the call ends in null.
			  JSONObject j = new JSONObject(Vxcore.fetch(handle, url, "proxy", "", 8000L));
			  if (j.optInt("status") != 200) {
				  j = null;
			  }

			  if (j != null) {
				  // optString gives an empty string when body is absent, so a 200 reply without a
				  // body yields "", which later fails JSON parsing and triggers the fallback
				  // service.
				  body = j.optString("body");
				  return body != null ? (String) body : null;
			  }
		  } catch (Exception e) {
		  }

		return null;
	  }

	  /**
	   * Direct GET with timeoutMs used for both connect and read; returns the whole body decoded
	   * as UTF-8 only for status 200, otherwise null, and the finally block disconnects on every
	   * path after opening.
	   */
	  private final String get(String url, int timeoutMs) {
        HttpURLConnection conn;
        try {
            URLConnection conn0 = new URL(url).openConnection();
            conn0.getClass();
            conn = (HttpURLConnection) conn0;
        } catch (IOException e) {
            // A malformed URL or failure to open the connection is not turned into null; it
            // reaches the caller as an undeclared checked exception.
            throw sneakyThrow(e);
        }

        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("User-Agent", SubscriptionLoader.INSTANCE.getUSER_AGENT());
            if (conn.getResponseCode() != 200) return null;

            InputStream input = conn.getInputStream();
            input.getClass();
			Charset utf8 = Charsets.UTF_8;
            InputStreamReader streamReader = new InputStreamReader(input, utf8);
            BufferedReader reader = new BufferedReader(streamReader, 8192);
            String result;
            // The reader is closed on both paths; closeFinally closes it while keeping the
            // original throwable as the one rethrown.
            try {
                result = TextStreamsKt.readText(reader);
            } catch (Throwable t) {
                CloseableKt.closeFinally(reader, t);
                throw t;
            }
            reader.close();
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }


	  /**
	   * Only "ru" is passed through; any other language, for example "de", becomes "en", and the
	   * fields list limits the reply to the keys parseIpwho reads.
	   */
	  private final String ipUrl(String lang) {
		  return "https://ipwho.is/?lang=" + (!Intrinsics.areEqual(lang, "ru") ? "en" : "ru")
				  + "&fields=success,ip,country_code,city,latitude,longitude";
	  }

	  private final IpInfo parseIpwho(String body) {
		  IpInfo result;
		  JSONObject j;
		  try {
			  j = new JSONObject(body);
		  } catch (Exception e) {
			  return null;
		  }

		  // A false or missing success flag gives null so the caller moves on to the second
		  // service.
		  if (!j.optBoolean("success")) {
			  result = null;
		  } else {
			  // optString returns "" for absent keys, so these checks never fail; missing
			  // coordinates default to 0.0.
			  String ip = Objects.requireNonNull(j.optString("ip"));
			  String country = Objects.requireNonNull(j.optString("country_code"));
			  String city = Objects.requireNonNull(j.optString("city"));
			  double lat = j.optDouble("latitude", 0.0);
			  double lon = j.optDouble("longitude", 0.0);
			  result = new IpInfo(ip, country, city, lat, lon);
		  }

		  return result;
	  }

	  private final IpInfo parseIpinfo(String body) {
		  Object fallback = 0.0;
		  JSONObject j;
		  try {
			  j = new JSONObject(body);
		  } catch (Exception e) {
			  return null;
		  }

		  // "loc" holds "lat,lon"; unparsable parts become 0.0
		  String loc = j.optString("loc", "0,0");
		  loc.getClass();
		  // Example: "55.75,37.61" gives [55.75, 37.61], "abc,12" gives [0.0, 12.0], and an absent
		  // key gives [0.0, 0.0].
		  Iterable pieces = StringsKt.split(loc, new char[]{','}, false, 0);
		  ArrayList parts = new ArrayList(CollectionsKt.collectionSizeOrDefault(pieces, 10));

		  for (String it : (Iterable<String>) pieces) {
			  it.getClass();
			  Double value;
			  try {
				  if (StringsKt.toDoubleOrNull(it) != null) {
					  value = Double.parseDouble(it);
				  } else {
					  value = null;
				  }
			  } catch (NumberFormatException e) {
				  value = null;
			  }
			  parts.add(Double.valueOf(value != null ? value.doubleValue() : 0.0));
		  }

		  String ip = j.optString("ip");
		  ip.getClass();
		  String country = j.optString("country");
		  country.getClass();
		  String city = j.optString("city");
		  city.getClass();
		  // A loc with one piece, such as "5", gives lat 5.0 while lon falls back to 0.0.
		  double la = ((Number) (parts.size() > 0 ? parts.get(0) : fallback)).doubleValue();
		  double lo = ((Number) (1 < parts.size() ? parts.get(1) : fallback)).doubleValue();
		  return new IpInfo(ip, country, city, la, lo);
	  }

	/**
	 * Tries each host on port 443 in list order with a 4000 ms connect timeout; the first
	 * successful connect closes the socket and returns true, skipping the rest, and false means
	 * every attempt failed.
	 */
	public static boolean internetUp() {
        Iterable pairs = CollectionsKt.listOf(new Pair[]{new Pair("ya.ru", 443), new Pair("1.1.1.1", 443),
                new Pair("vk.com", 443)});

        for (Object next : (List<Pair>) pairs) {
            Pair pair = (Pair) next;
            String host = (String) pair.getFirst();
            int port = ((Number) pair.getSecond()).intValue();

            try {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), 4000);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(socket, t);
                    throw t;
                }
                socket.close();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

	public static IpInfo exitInfo(long vxHandle, String lang) {
		// A null lang throws NullPointerException here, before any request is made.
		lang.getClass();
		String body = fetchJson(vxHandle, INSTANCE.ipUrl(lang));
		IpInfo info = body != null ? INSTANCE.parseIpwho(body) : null;
		if (info != null) {
			return info;
		} else {
		  // Reached when the first reply is missing, not JSON or reports no success.
		  body = fetchJson(vxHandle, "https://ipinfo.io/json");
		  IpInfo fallback = body != null ? INSTANCE.parseIpinfo(body) : null;
		  return fallback;
		}
	}

	public static IpInfo homeInfo(String lang) {
      lang.getClass();
      // Applied separately to each request, so with both services the wait can reach about four
      // timeout periods.
      int timeoutMs = 8_000;
      String body = INSTANCE.get(INSTANCE.ipUrl(lang), timeoutMs);
      IpInfo fallback = null;
      IpInfo info;
      if (body != null) {
         info = INSTANCE.parseIpwho(body);
      } else {
         info = null;
      }

      if (info != null) {
         return info;
      } else {
         body = INSTANCE.get("https://ipinfo.io/json", timeoutMs);
         if (body != null) {
            fallback = INSTANCE.parseIpinfo(body);
         }

         return fallback;
      }
   }

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
