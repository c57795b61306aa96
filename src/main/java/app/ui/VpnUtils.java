/*
 * Turns server JSON into app objects and builds the single-peer tunnel configuration for a
 * connection session. buildTunnelConfig checks the session body step by step (client address,
 * endpoint, MTU, VPN DNS, peer key), and any failed check stops the build with an exception.
 * parseProductList calls parseProduct for each entry, and parseStatus leans on the optional number
 * readers. The class keeps no state, and only fetchCountryCode does network I/O.
 */
package app.ui;

import android.net.Network;

import com.lanroren.android.AppState;
import com.lanroren.android.ArticleDetails;
import com.lanroren.android.AuthToken;
import com.lanroren.android.CancelScope;
import com.lanroren.android.CatalogCache;
import com.lanroren.android.ConnectionSession;
import com.lanroren.android.IntTriple;
import com.lanroren.android.NodeStats;
import com.lanroren.android.PackageList;
import com.lanroren.android.Region;
import com.lanroren.android.SubscriptionStatus;

import config.ConfigParseException;
import config.ConfigValidationException;
import config.Endpoint;
import config.HostResolver;
import config.InterfaceAddress;
import config.InterfaceSection;
import config.Peer;
import config.PeerBuilder;
import config.RouteConstants;
import config.TunnelConfig;
import config.TunnelConfiguration;

import crypto.KeyFormatException;
import crypto.PublicKeyCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for building the tunnel configuration and parsing the server's responses.
 */
public abstract class VpnUtils {

	/**
	 * Whether {@code session} is set and not ready, {@code currentSession} is set and is the very same object as
	 * {@code sessionStatus}, and {@code finished} is false.
	 */
	public static boolean isCurrentSession(ConnectionSession session, Object currentSession, Object sessionStatus, boolean finished)
	{
		// currentSession is compared by identity, so an equal but distinct object still gives
		// false.
		return session != null && !session.isCancelled() && currentSession != null && currentSession == sessionStatus && !finished;
	}

	/** Builds the tunnel configuration routing {@code selectedApps} from the session body {@code values}. */
	public static TunnelConfig buildTunnelConfig(JSONObject values, TunnelConfiguration client,
			List<String> selectedApps, int mtu) throws ConfigValidationException, ConfigParseException, IOException,
			JSONException
	{
		// An empty selection is rejected before anything in values is read.
		if (selectedApps.isEmpty()) throw new IOException("尚未选择应用");

		TunnelConfig clientConfig;
		InterfaceAddress client1 = InterfaceAddress.parse(values.getString(
				"client_prefix"));
		if (!(client1.address instanceof Inet4Address)) throw new IOException("当前客户端只接入内层 IPv4");

		JSONObject tunnel = values.getJSONObject("tunnel");
		String endpointText = tunnel.getString("endpoint");
		if (Endpoint.FORBIDDEN_CHARACTERS.matcher(endpointText).find())
			throw new ConfigParseException("Forbidden characters", null);
		Endpoint endpoint;

		JSONArray dnsServers;
		int i;
		URI uri;
		try
		{
			uri = new URI("wg://" + endpointText);
		}
		catch (URISyntaxException e)
		{
			throw new ConfigParseException(null, e);
		}
		if (uri.getPort() >= 0 && uri.getPort() <= 65535)
		{
			try
			{
				// This first resolve only probes the host: success marks the endpoint true, a
				// ConfigParseException marks it false, and the build goes on either way.
				HostResolver.resolve(uri.getHost());
				endpoint = new Endpoint(uri.getHost(), true, uri.getPort());
			}
			catch (ConfigParseException ignored)
			{
				endpoint = new Endpoint(uri.getHost(), false, uri.getPort());
			}

			// The host is resolved again and must yield an IPv4 address, so the endpoint stays
			// IPv4 like the client address.
			if (!(HostResolver.resolve(endpoint.host) instanceof Inet4Address)) throw new IOException("当前接入需要服务端返回公网 IPv4 endpoint");

			InterfaceBuilder interfaceBuilder = new InterfaceBuilder();
			// This is the builder's own set, so addAll below fills the builder and the
			// included/excluded check further down sees the selected apps.
			Set<String> includedApplications = interfaceBuilder.includedApplications;
			interfaceBuilder.configuration = client;
			interfaceBuilder.addresses.add(client1);
			includedApplications.addAll(selectedApps);
			if (mtu < 0)
			{
				throw new ConfigValidationException(null);
			}
			// An MTU of 0 leaves it unset
			interfaceBuilder.mtu = mtu == 0 ? Optional.empty() : Optional.of(mtu);
			// This guarantees dns.ipv4_servers is a non-empty array, so the next line cannot fail
			// on a missing key, and a missing list ends the build.
			if (!hasVpnDnsServers(values)) throw new IOException("总控暂未提供本次会话 VPN DNS；不回退到本地 DNS");
			dnsServers = values.getJSONObject("dns").getJSONArray("ipv4_servers");
			// Each entry is resolved and must be IPv4; one non-IPv4 entry fails the whole build.
			for (i = 0; i < dnsServers.length(); i++)
			{
				InetAddress dns = HostResolver.resolve(dnsServers.getString(i));
				if (!(dns instanceof Inet4Address)) throw new IOException("当前 VPN DNS 需要 IPv4 地址");
				interfaceBuilder.dnsServers.add(dns);
			}
			PeerBuilder peerBuilder = new PeerBuilder();
			String peerPublicKey = tunnel.getString("peer_public_key");
			try
			{
				peerBuilder.publicKey = PublicKeyCodec.decode(peerPublicKey);
			}
			catch (KeyFormatException e)
			{
				throw new ConfigValidationException(e);
			}
			peerBuilder.endpoint = Optional.of(endpoint);
			try
			{
				// Each piece of the fixed route string, split with the list separator, is parsed
				// as an allowed IP range for the peer; a parse failure is rethrown as
				// ConfigValidationException.
				for (String route : RouteConstants.LIST_SEPARATOR.split("0.0.0.0/0"))
					peerBuilder.allowedIps.add(InterfaceAddress.parse(route));
			}
			catch (ConfigParseException e)
			{
				throw new ConfigValidationException(e);
			}
			peerBuilder.persistentKeepalive = Optional.of(25);
			if (peerBuilder.publicKey == null) throw new ConfigValidationException(null);
			Peer peer = new Peer(peerBuilder);
			TunnelConfiguration configBuilder = new TunnelConfiguration(0);
			if (interfaceBuilder.configuration == null) throw new ConfigValidationException(null);
			// Included and excluded applications cannot both be set
			if (!includedApplications.isEmpty() && !interfaceBuilder.excludedApplications.isEmpty())
				throw new ConfigValidationException(null);
			configBuilder.interfaceSection = new InterfaceSection(interfaceBuilder);
			configBuilder.peers.add(peer);
			if (configBuilder.interfaceSection == null)
				throw new IllegalArgumentException("An [Interface] section is required");
			clientConfig = new TunnelConfig(configBuilder);
		}
		else throw new ConfigParseException("Missing/invalid port number", null);
		return clientConfig;
	}

	/** Parses a page of the product catalogue. */
	public static PackageList parseProductList(JSONObject body) throws JSONException
	{
		// Any malformed product throws JSONException, so the whole page fails rather than coming
		// back partly filled.
		List<ArticleDetails> entries = new ArrayList<>();
		JSONArray products = body.getJSONArray("products");
		for (int i = 0; i < products.length(); i++)
			entries.add(parseProduct(products.getJSONObject(i)));
		return new PackageList(body.getString("version"),
				body.optString("next_cursor"), List.copyOf(entries));
	}

	/** Parses one catalogue product with its packages, aliases and regions. */
	public static ArticleDetails parseProduct(JSONObject product) throws JSONException
	{
		// packages and each package_name are required; aliases and regions may be missing and then
		// give empty lists, and the optString fields give empty strings.
		List<String> packageNames = new ArrayList<>();
		JSONArray packages = product.getJSONArray("packages");
		for (int i = 0; i < packages.length(); i++)
			packageNames.add(packages.getJSONObject(i).getString("package_name"));
		String productId = product.getString("product_id");
		String displayName = product.getString("display_name");

		List<String> aliases = product.optJSONArray("aliases") == null
				? List.of()
				: List.copyOf(CatalogCache.toStringList(product.getJSONArray("aliases")));
		List<Region> regions = new ArrayList<>();
		JSONArray regionsJson = product.optJSONArray("regions");
		if (regionsJson != null)
			for (int i = 0; i < regionsJson.length(); i++)
			{
				// Within a region only region_id and display_name are required; the two exit lists
				// fall back to empty lists and target_region_id to an empty string.
				JSONObject region = regionsJson.getJSONObject(i);
				JSONArray jsonArray = region.optJSONArray("exit_countries");
				JSONArray jsonArray1 = region.optJSONArray("exit_region_ids");
				regions.add(new Region(
						region.getString("region_id"),
						region.getString("display_name"),
						jsonArray == null ? List.of() : List.copyOf(CatalogCache
								.toStringList(jsonArray)),
						region.optString("target_region_id"),
						jsonArray1 == null ? List.of() : List.copyOf(CatalogCache
								.toStringList(jsonArray1))));
			}
		return new ArticleDetails(
				productId,
				displayName,
				List.copyOf(packageNames),
				aliases,
				product.optString("display_kind"),
				product.optString("kind"),
				product.optString("rule_revision"),
				List.copyOf(regions),
				product.optString("logo"));
	}

	/**
	 * Missing keys and JSON null both give null; a present value that is not numeric makes getInt
	 * throw JSONException.
	 */
	public static Integer optionalInt(String key, JSONObject object) throws JSONException
	{
		if (!object.has(key)) return null;
		else if (object.isNull(key)) return null;
		else return object.getInt(key);
	}

	/**
	 * Appends to {@code displayName} its lowercase alphanumeric words joined together, followed by the
	 * initials of those words.
	 */
	public static String buildSearchTerms(String displayName)
	{
		// Words are the runs left after splitting on anything outside a-z and 0-9, so "My Cool-App
		// 2" returns "My Cool-App 2 mycoolapp2 mca2". A leading separator yields an empty first
		// word, which the check below skips.
		StringBuilder combined = new StringBuilder();
		StringBuilder abbreviated = new StringBuilder();
		for (String word : displayName.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
			if (!word.isEmpty())
			{
				combined.append(word);
				abbreviated.append(word.charAt(0));
			}
		return displayName + " " + combined + " " + abbreviated;
	}

	/** Builds a JSON body holding only the normalized {@code email}. */
	public static JSONObject toEmailJson(String email) throws JSONException
	{
		return new JSONObject().put("email", normalizeEmail(email));
	}

	/** Trims and lowercases {@code email}. */
	public static String normalizeEmail(String email)
	{
		return email.trim().toLowerCase(Locale.ROOT);
	}

	public static boolean hasVpnDnsServers(JSONObject body)
	{
		// Returns false for a null body, for dns or ipv4_servers missing or of another JSON type,
		// and for an empty server list.
		JSONObject dns = body == null ? null : body.optJSONObject("dns");
		JSONArray servers = dns == null ? null
				: dns.optJSONArray("ipv4_servers");
		return servers != null && servers.length() > 0;
	}

	public static Double optionalDouble(String key, JSONObject object) throws JSONException
	{
		if (!object.has(key)) return null;
		else if (object.isNull(key)) return null;
		else return object.getDouble(key);
	}

	public static Long optionalLong(String key, JSONObject object) throws JSONException
	{
		if (!object.has(key)) return null;
		else if (object.isNull(key)) return null;
		else return object.getLong(key);
	}

	public static Long parseObservedAtMillis(JSONObject status)
	{
		try
		{
			// A missing observed_at reads as an empty string, which Instant.parse rejects, so the
			// result is null; an instant too far out for epoch milliseconds also gives null
			// through ArithmeticException.
			Instant instant = Instant.parse(status.optString("observed_at"));
			return instant.toEpochMilli();
		}
		catch (DateTimeException | ArithmeticException ignored)
		{
			return null;
		}
	}

	public static String formatLatency(Double value)
	{
		// Locale.ROOT keeps a dot as decimal separator; 12.345 formats as "12.3 ms".
		if (value == null) return "未知";
		else return String.format(Locale.ROOT, "%.1f ms", value);
	}

	/** Reads a status body; the replication part falls back to an unknown state when it cannot be read. */
	public static AppState parseStatus(JSONObject status, NodeStats speeds, long fetchedAt) throws JSONException
	{
		SubscriptionStatus replication;
		// Only JSONException from this block is swallowed; the backend_healthy and MTU reads below
		// sit outside it, so a malformed value there still reaches the caller.
		try
		{
			// isNull is true for a missing key as well as JSON null, so both give an empty
			// replication_error; a non-numeric value in any numeric field drops the whole part to
			// the fallback.
			replication = new SubscriptionStatus(
					status.optString("replication_state", "UNKNOWN"),
					optionalDouble("uplink_mean_extra", status),
					optionalDouble("downlink_mean_extra", status),
					optionalInt("replication_spread_us", status),
					optionalLong("copy_sent_bytes", status),
					optionalLong("copy_unknown_bytes", status),
					optionalLong("control_sent_bytes", status),
					status.isNull("replication_error") ? "" : status.optString("replication_error"));
		}
		catch (JSONException ignored)
		{
			replication = new SubscriptionStatus("UNKNOWN", null, null, null, null,
					null, null, "复制状态未读取");
		}

		// backend_healthy is null when missing or JSON null, and getBoolean throws for any other
		// non-boolean value.
		return new AppState(status.has("backend_healthy") && !status.isNull("backend_healthy")
				? status.getBoolean("backend_healthy") : null, speeds,
				replication,
				new IntTriple(
						optionalInt("mtu_inner_ipv4", status),
						optionalInt("mtu_uplink_inner_ipv4", status),
						optionalInt("mtu_downlink_inner_ipv4", status)),
				fetchedAt,
				"");
	}

	/**
	 * Looks up the two-letter country code of {@code network}'s public address. Cancellation is rethrown; any
	 * other failure yields an empty code.
	 */
	public static AuthToken fetchCountryCode(Network network, CancelScope cancelScope)
	{
		// The request goes out on the given network without a proxy; a non-2xx status (including
		// an unfollowed redirect), bad JSON or a code not two letters long all end in an empty
		// code.
		HttpsURLConnection connection = null;
		AutoCloseable connectionSession = null;
		cancelScope.throwIfCancelled();
		try
		{
			URL url = new URL("https://ipwho.is/?fields=country_code");
			connection = (HttpsURLConnection) network.openConnection(url, Proxy.NO_PROXY);
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Accept", "application/json");
			HttpsURLConnection openConnection = connection;
			// The disconnect action is registered with cancelScope, giving the scope a handle on
			// the connection while the response is awaited; finally unregisters the same object.
			connectionSession = openConnection::disconnect;
			cancelScope.register(connectionSession);
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
			String body;
			try (InputStream input = connection.getInputStream();
			     ByteArrayOutputStream output = new ByteArrayOutputStream())
			{
				byte[] buffer = new byte[1024];
				int read;
				while ((read = input.read(buffer)) != -1)
					output.write(buffer, 0, read);
				body = output.toString(StandardCharsets.UTF_8.name());
			}
			// Checked again after the body is read, so a request cancelled during the download
			// returns no result.
			cancelScope.throwIfCancelled();
			String code = new JSONObject(body).optString("country_code")
					.trim()
					.toUpperCase(Locale.ROOT);
			// " us " becomes "US"; any other length gives an empty code.
			return new AuthToken(code.length() == 2 ? code : "");
		}
		catch (CancellationException cancelled)
		{
			throw cancelled;
		}
		catch (Exception ignored)
		{
			// If the scope was cancelled by the time the request failed, cancellation is thrown
			// instead of falling through to the empty code.
			cancelScope.throwIfCancelled();
		}
		finally
		{
			if (connectionSession != null) cancelScope.unregister(connectionSession);
			if (connection != null) connection.disconnect();
		}
		return new AuthToken("");
	}

}
