/*
 * Fetches candidate VPN routes from the server, measures entry latency with ICMP, and picks one
 * route. fetchRouteCandidates turns the server reply into ForecastQuery objects. Each one is bound
 * to a SampleWindow that the caller's entryWindows map shares per entry address. probeEntries and
 * runIcmpProbes add RTT or timeout samples to those windows under the CancelScope. groupByKey
 * summarizes each window once into NodeStats, and selectRoute ranks routes from those stats plus
 * server estimates. A CancelScope runs through every step; it tracks open sockets and aborts
 * between stages.
 */
package com.lanroren.android;

import android.net.InetAddresses;
import android.net.Network;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import app.ui.VpnUtils;

import api.ApiClient;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RouteUtils {
    public static final AtomicLong sequence = new AtomicLong();
    public static final SecureRandom random = new SecureRandom();

    /**
     * Every route's window must be a key in stats, because stats.get(...) is dereferenced without
     * a null check. The method returns null only when routes is empty. Otherwise the minimum-hop
     * filter keeps at least one route, so a route is always returned.
     */
    public static ForecastQuery selectRoute(
            List<ForecastQuery> routes, String strategy, boolean continentOnly,
            IdentityHashMap<SampleWindow, NodeStats> stats) {
        if (!continentOnly && "nearest_single_hop".equals(strategy)) {
            List<ForecastQuery> singleHop = routes.stream().filter(r -> r.count == 1).toList();
            if (!singleHop.isEmpty()) {
                // 优先选已有实测延迟的单跳线路；都没有实测值时改在单跳线路中按分数选择。
                ForecastQuery nearest = singleHop.stream()
                        .filter(r -> stats.get(r.window).rttMs != null)
                        .min(Comparator.comparingDouble((ForecastQuery r) -> stats.get(r.window).rttMs)
                                .thenComparing(r -> r.label))
                        .orElse(null);
                if (nearest != null) return nearest;
                routes = singleHop;
            }
        }
        int minHop = routes.stream().mapToInt(r -> r.count).min().orElse(0);
        // Only the fewest-hop routes are scored, except under continentOnly or nearest_single_hop.
        // For example, hop counts 1, 2, 2 keep just the 1-hop route.
        List<ForecastQuery> sameHop = continentOnly || "nearest_single_hop".equals(strategy)
                ? routes : routes.stream().filter(r -> r.count == minHop).toList();
        Map<ForecastQuery, Double> scores = new LinkedHashMap<>();
        for (ForecastQuery route : sameHop) {
            NodeStats entrySample = stats.get(route.window);
            // The blended NodeStats supplies the latency and loss that feed the score below.
            NodeStats routeSample = route.blend(entrySample);
            Double latency = routeSample.rttMs;
            Double loss = routeSample.lossRate;
            Reading quality = route.summary;
            // 有完整出口质量时叠加出口延迟与丢包；否则沿用入口测量值。
            Double exitLatency = quality != null && quality.stdDev != null && quality.mean != null
                    ? latency == null ? null : latency + quality.mean : latency;
            Double exitLoss = quality != null && quality.stdDev != null && quality.mean != null
                    ? loss == null ? null : 1 - (1 - loss) * (1 - quality.stdDev) : loss;
            // Each 1% of loss costs 40 points. Example: latency 40, loss 0.01, quality.mean 20,
            // quality.stdDev 0.02 give exitLatency 60 and exitLoss 1-0.99*0.98=0.0298, so the
            // score is 60+119.2 minus route.ratio.
            Double score = exitLatency != null && exitLoss != null
                    ? exitLatency + exitLoss * 4000 - route.ratio
                    : null;
            // A route missing latency or loss gets no score. It can then be chosen only through
            // the fallback below, when no route has a score.
            if (score != null) scores.put(route, score);
        }
        if (scores.isEmpty()) {
            // Without any score, the choice is still deterministic: by hop count, then limit,
            // note, unit and label.
            return sameHop.stream()
                    .min(Comparator.comparingDouble((ForecastQuery route) -> route.count)
                            .thenComparingInt(route -> route.limit)
                            .thenComparing(route -> route.note)
                            .thenComparing(route -> route.unit)
                            .thenComparing(route -> route.label))
                    .orElse(null);
        }
        // 与最低分相差不超过 4 的线路视为同档，先选不受出口限制的，再按分数和地址排序。
        double best = scores.values().stream().mapToDouble(Double::doubleValue).min().getAsDouble();
        // Example: scores 100, 103 and 110 give best 100, so only 100 and 103 stay. If the 103
        // route has the lower limit, it wins despite its higher score.
        return scores.entrySet().stream()
                .filter(entry -> entry.getValue() <= best + 4.0)
                .min(Comparator.comparingInt(
                                (Map.Entry<ForecastQuery, Double> entry) -> entry.getKey().limit)
                        .thenComparingDouble(Map.Entry::getValue)
                        .thenComparing(entry -> entry.getKey().note)
                        .thenComparing(entry -> entry.getKey().unit)
                        .thenComparing(entry -> entry.getKey().label))
                .get().getKey();
    }

    /**
     * activeTrafficId and activeExitId must be non-null; an empty string leaves that field out of
     * the request. Missing required keys throw a JSONException. Per route these are routes, id,
     * name, dns_version, path_id, path_version and entry_address; per region they are region_id
     * and display_name. Optional keys fall back to defaults.
     */
    public static RouteDiscovery fetchRouteCandidates(ApiClient client, List<String> installed,
            LinkedHashMap<String, Collection<String>> productPackages, boolean continentOnly,
            String countryCode, String activeTrafficId, String activeExitId,
            Map<String, SampleWindow> entryWindows, CancelScope scope) throws Exception {
        scope.throwIfCancelled();
        JSONArray products = new JSONArray();
        // Each product is sent with its own package list, alongside the flat product_ids and
        // installed packages.
        for (Map.Entry<String, Collection<String>> entry : productPackages.entrySet()) {
            products.put(new JSONObject()
                    .put("product_id", entry.getKey())
                    .put("packages", new JSONArray(entry.getValue())));
        }
        JSONObject request = new JSONObject()
                .put("packages", new JSONArray(installed))
                .put("product_ids", new JSONArray(productPackages.keySet()))
                .put("products", products)
                .put("continent_only", continentOnly)
                .put("client_country_code", countryCode);
        if (!activeTrafficId.isEmpty()) {
            request.put("target_region_id", activeTrafficId);
        }
        if (!activeExitId.isEmpty()) {
            request.put("exit_region_id", activeExitId);
        }
        JSONObject response = client.request(
                "POST",
                "android/route-candidates",
                request,
                scope);
        // A reply that arrives after cancellation is thrown away here, not parsed.
        scope.throwIfCancelled();
        String strategy = response.optString("default_route_strategy");
        // A missing route_region_ids gives an empty list, which turns off exit restriction below.
        List<String> trafficRegions = response.optJSONArray("route_region_ids") == null
                ? Collections.emptyList()
                : CatalogCache.toStringList(response.getJSONArray("route_region_ids"));
        List<StringPair> regions = new ArrayList<>();
        Set<String> allowedExitRegions = new LinkedHashSet<>();
        JSONArray regionArray = response.optJSONArray("regions");
        if (regionArray != null) {
            for (int index = 0; index < regionArray.length(); index++) {
                JSONObject region = regionArray.getJSONObject(index);
                String regionId = region.getString("region_id");
                regions.add(new StringPair(regionId, region.getString("display_name")));
                // Only regions listed in route_region_ids add their related_region_ids to the
                // allowed exits. For example, route_region_ids [A] with region A related to [X, Y]
                // allows exits X and Y.
                if (trafficRegions.contains(regionId) && region.optJSONArray("related_region_ids") != null) {
                    allowedExitRegions.addAll(CatalogCache.toStringList(region.getJSONArray("related_region_ids")));
                }
            }
        }
        // 有线路区域且策略不是就近单跳或强制出口时，出口须属于这些区域的关联区域。
        boolean restrictExit = !trafficRegions.isEmpty()
                && !"nearest_single_hop".equals(strategy) && !"forced_exit".equals(strategy);
        List<ForecastQuery> routes = new ArrayList<>();
        JSONArray array = response.getJSONArray("routes");
        for (int index = 0; index < array.length(); index++) {
            JSONObject route = array.getJSONObject(index);
            JSONObject estimate = route.optJSONObject("estimate");
            JSONObject quality = route.optJSONObject("exit_quality");
            LabelInfo label = new LabelInfo(
                    route.getString("id"), route.getString("name"), route.getString("dns_version"),
                    route.getString("path_id"), route.getString("path_version"));
            String entry = route.getString("entry_address");
            LocationFix summary = estimate == null ? new LocationFix(null, null, null) : new LocationFix(
                    optDoubleOrNull("rtt_ms", estimate), optDoubleOrNull("loss_rate", estimate),
                    VpnUtils.parseObservedAtMillis(estimate));
            Reading summary1 = quality == null ? null : new Reading(
                    optDoubleOrNull("score_rtt_ms", quality), optDoubleOrNull("loss_rate", quality),
                    VpnUtils.parseObservedAtMillis(quality));
            SampleWindow window;
            // Lookup-or-create is synchronized on the caller's map, so every route with the same
            // entry address gets the same SampleWindow. Windows therefore keep their samples
            // across calls.
            synchronized (entryWindows) {
                window = entryWindows.computeIfAbsent(entry, key -> new SampleWindow());
            }
            String exitRegion = route.optString("exit_region_id");
            // With restriction on, any exit region not in the allowed set is marked restricted
            // (1); otherwise the value is 0.
            boolean restrictedExit = restrictExit && !allowedExitRegions.contains(exitRegion);
            ForecastQuery r = new ForecastQuery(label, entry, route.optString("country"), route.optString("city"),
                    exitRegion, route.optInt("hop_count"), route.optDouble("priority_score", 0), restrictedExit ? 1 : 0,
                    summary, summary1, window);
            routes.add(r);
        }
        String message = "";
        JSONObject errors = response.optJSONObject("read_errors");
        // A DNS_CONFIGURATION_MISSING value anywhere among read_errors selects the DNS-specific
        // message. Any other errors give the generic retry message.
        if (errors != null && errors.length() > 0) {
            boolean missingDns = false;
            Iterator<String> keys = errors.keys();
            while (keys.hasNext()) {
                if ("DNS_CONFIGURATION_MISSING".equals(errors.optString(keys.next()))) {
                    missingDns = true;
                }
            }
            message = missingDns
                    ? "部分线路缺少共享出口 DNS，请联系管理员补充配置。"
                    : "部分线路读取失败，请刷新后重试。";
        }
        // Routes, regions and entry addresses are returned as unmodifiable copies.
        return new RouteDiscovery(response.optString("status"), countryCode, List.copyOf(routes),
                message, strategy, List.copyOf(regions),
                response.optJSONArray("entry_addresses") == null ? List.of()
                        : List.copyOf(CatalogCache.toStringList(response.getJSONArray("entry_addresses"))));
    }

    /**
     * Deduplicates by route label, keeping the first route's window for each. runIcmpProbes then
     * parses that label as a numeric address.
     */
    public static void probeEntries(List<ForecastQuery> routes, Network network, CancelScope scope) throws Exception {
        Map<String, SampleWindow> unique = new LinkedHashMap<>();
        for (ForecastQuery route : routes) unique.putIfAbsent(route.label, route.window);
        runIcmpProbes(unique, network, scope);
    }

    /**
     * Sends one ICMP echo per IPv4 entry, each over a non-blocking ICMP datagram socket bound to
     * network. It then polls until each socket gets a matching reply, which becomes an RTT sample,
     * or passes its one-second cutoff, which becomes a null sample. Setup failures are recorded
     * per entry with scope.setSource and skipped. Opened sockets are registered with scope and
     * closed and unregistered on each path shown.
     */
    public static void runIcmpProbes(
            Map<String, SampleWindow> entries,
            Network network, CancelScope scope) throws Exception {
        if (network == null) throw new IOException("当前没有可用底层网络");
        List<PollableFd> probes = new ArrayList<>();
        try {
            for (Map.Entry<String, SampleWindow> entry : entries.entrySet()) {
                scope.throwIfCancelled();
                PollableFd probe = null;
                try {
                    // Host names are rejected with an IllegalArgumentException, which is caught
                    // below and recorded for that entry only.
                    InetAddress address = InetAddresses.parseNumericAddress(entry.getKey());
                    if (!(address instanceof Inet4Address)) {
                        // 只对 IPv4 入口发送 ICMP 探测。
                        scope.setSource(entry.getValue(), "入口 ICMP 地址不是 IPv4");
                        continue;
                    }
                    probe = new PollableFd(Os.socket(
                            OsConstants.AF_INET, OsConstants.SOCK_DGRAM | OsConstants.SOCK_NONBLOCK,
                            OsConstants.IPPROTO_ICMP), entry.getValue());
                    PollableFd openProbe = probe;
                    scope.register(openProbe);
                    network.bindSocket(openProbe.fd);
                    Os.connect(openProbe.fd, address, 0);
                    // ICMP Echo 请求：类型 8、代码 0、校验和 0、标识 0、序号 1，后接随机负载。
                    byte[] request = ByteBuffer.allocate(24)
                            .put((byte) 8).put((byte) 0).putShort((short) 0)
                            .putShort((short) 0).putShort((short) 1).put(openProbe.nonce).array();
                    // openProbe.deadline holds the send time in elapsed nanoseconds, and the RTT
                    // is measured from it. lastPoll holds the reply cutoff.
                    openProbe.deadline = SystemClock.elapsedRealtimeNanos();
                    if (Os.write(openProbe.fd, request, 0, request.length) != request.length) {
                        scope.setSource(entry.getValue(), "入口 ICMP 未完整发送");
                        continue;
                    }
                    // The reply cutoff is one second after sending, measured on the millisecond
                    // clock.
                    openProbe.lastPoll = SystemClock.elapsedRealtime() + 1_000;
                    probes.add(openProbe);
                    // Clearing probe hands the socket to the probes list. If it were not cleared,
                    // the finally below would close it at once.
                    probe = null;
                } catch (ErrnoException | IOException | IllegalArgumentException e) {
                    scope.setSource(entry.getValue(), VpnSessionController.errorMessage(e));
                } finally {
                    if (probe != null) {
                        probe.close();
                        scope.unregister(probe);
                    }
                }
            }
            byte[] buffer = new byte[1500];
            while (!probes.isEmpty()) {
                scope.throwIfCancelled();
                long pollStart = SystemClock.elapsedRealtime();
                long deadline = probes.stream().mapToLong(p -> p.lastPoll).min().orElse(pollStart);
                // 等到最早的截止时间，至少 1 毫秒。
                int timeout = (int) Math.max(1, deadline - pollStart);
                Os.poll(probes.stream().map(p -> p.pollFd).toArray(StructPollfd[]::new), timeout);
                scope.throwIfCancelled();
                // The loop iterates over a copy because closed probes are removed from probes
                // inside it.
                for (PollableFd probe : new ArrayList<>(probes)) {
                    boolean closed = false;
                    if ((probe.pollFd.revents & OsConstants.POLLIN) != 0) {
                        try {
                            int length = Os.read(probe.fd, buffer, 0, buffer.length);
                            // Only a 24-byte echo reply is accepted: type 0, code 0, sequence 1,
                            // the same 16-byte nonce, and arrival before the cutoff. Any other
                            // packet leaves the probe open, so it can still time out.
                            if (length == 24 && buffer[0] == 0 && buffer[1] == 0
                                    && buffer[6] == 0 && buffer[7] == 1
                                    && Arrays.equals(Arrays.copyOfRange(buffer, 8, 24), probe.nonce)
                                    && SystemClock.elapsedRealtime() < probe.lastPoll) {
                                // Example: a send at 1,000,000,000 ns and a read at 1,045,500,000
                                // ns give 45.5 ms.
                                Double rtt = (SystemClock.elapsedRealtimeNanos() - probe.deadline) / 1_000_000.0;
                                long now = SystemClock.elapsedRealtime();
                                // Cancellation is checked again under the scope monitor right
                                // before the sample is written.
                                synchronized (scope) {
                                    scope.throwIfCancelled();
                                    probe.stats.add(rtt, now, scope.lock);
                                }
                                closed = true;
                            }
                        } catch (ErrnoException e) {
                            // EAGAIN means no data was ready yet, so the probe stays open. Any
                            // other errno closes it with the error recorded.
                            closed = e.errno != OsConstants.EAGAIN;
                            if (closed) scope.setSource(probe.stats, VpnSessionController.errorMessage(e));
                        }
                    }
                    // Error, hangup or invalid-descriptor events close the probe even if a read
                    // was just attempted.
                    if ((probe.pollFd.revents & (OsConstants.POLLERR | OsConstants.POLLHUP | OsConstants.POLLNVAL)) != 0) {
                        scope.setSource(probe.stats, "入口 ICMP socket 读取失败");
                        closed = true;
                    }
                    // 超过截止时间仍无回复时记一次超时样本。
                    if (!closed && SystemClock.elapsedRealtime() >= probe.lastPoll) {
                        long now = SystemClock.elapsedRealtime();
                        synchronized (scope) {
                            scope.throwIfCancelled();
                            probe.stats.add(null, now, scope.lock);
                        }
                        closed = true;
                    }
                    if (closed) {
                        probe.close();
                        scope.unregister(probe);
                        probes.remove(probe);
                    }
                }
            }
        } catch (ErrnoException e) {
            // These are the probes still open when the failure happened. Probes already closed
            // keep the samples they recorded.
            for (PollableFd probe : probes) {
                scope.setSource(probe.stats, VpnSessionController.errorMessage(e));
            }
            throw e;
        } finally {
            for (PollableFd probe : probes) {
                probe.close();
                scope.unregister(probe);
            }
            // This runs after cleanup, so a cancelled scope throws even when every probe finished.
            // A throw here replaces any exception already in flight.
            scope.throwIfCancelled();
        }
    }

    public static Double optDoubleOrNull(String key, JSONObject object) {
        // isNull is true for both a missing key and JSON null, and both give null. A present
        // non-numeric value gives NaN from optDouble.
        return object.isNull(key) ? null : object.optDouble(key);
    }

    /**
     * Keyed by identity, so routes sharing a SampleWindow share one summary of it.
     */
    public static IdentityHashMap<SampleWindow, NodeStats> groupByKey(List<ForecastQuery> queries) {
        IdentityHashMap<SampleWindow, NodeStats> result = new IdentityHashMap<>();
        for (ForecastQuery query : queries) {
            // A window shared by many routes is summarized only once. The result is the stats map
            // that selectRoute expects.
            result.computeIfAbsent(query.window, window -> window.summarize());
        }
        return result;
    }
}
