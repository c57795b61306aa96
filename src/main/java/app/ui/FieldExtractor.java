/*
 * One Function class whose id picks what it returns, so a single type serves many call sites. Most
 * ids cast the argument and read one field; ids 3, 4, 5 and 15 ignore the argument and return a
 * new SampleWindow, id 6 returns a random UUID string, and ids 19 and up read from the
 * ForecastQuery key of a Map.Entry. Id 1 resolves an Endpoint's host through a cache guarded by
 * the endpoint's own lock.
 */
package app.ui;

import config.Endpoint;

import com.lanroren.android.InstalledPackage;
import com.lanroren.android.ForecastQuery;
import com.lanroren.android.HanScriptPredicate;
import com.lanroren.android.PlanRecord;
import com.lanroren.android.PollableFd;
import com.lanroren.android.SampleWindow;
import com.lanroren.android.SessionParams;
import com.lanroren.android.StringPair;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public final class FieldExtractor implements Function {
    public final int id;

    public FieldExtractor(int id) {
        this.id = id;
    }

    @Override
    public final Object apply(Object value) {
        switch (id) {
            case 0:
                StringPair pair = (StringPair) value;
                return pair.value;
            case 1:
                Endpoint endpoint = (Endpoint) value;
                // Literal endpoints are returned as they are, with no locking or lookup.
                if (endpoint.literal) {
                    return Optional.of(endpoint);
                }
                // The lock makes the age check, the lookup and the cache update one step, so
                // concurrent callers never run lookups for the same endpoint at once.
                synchronized (endpoint.lock) {
                    // Re-resolve only when the cached address is stale, preferring an IPv4 address
                    if (Duration.between(endpoint.resolvedAt, Instant.now()).toMinutes() > 1) {
                        try {
                            InetAddress[] addresses = InetAddress.getAllByName(endpoint.host);
                            // The first address is the fallback when there is no IPv4 address;
                            // getAllByName either returns at least one address or throws.
                            InetAddress preferred = addresses[0];
                            for (InetAddress address : addresses) {
                                if (address instanceof Inet4Address) {
                                    preferred = address;
                                    break;
                                }
                            }
                            endpoint.resolved = new Endpoint(preferred.getHostAddress(), true, endpoint.port);
                            endpoint.resolvedAt = Instant.now();
                        } catch (UnknownHostException ignored) {
                            endpoint.resolved = null;
                        }
                    }
                    Endpoint cached = endpoint.resolved;
                    return Optional.ofNullable(cached);
                }
            case 2:
                InstalledPackage config = (InstalledPackage) value;
                return config.packageName;
            case 3:
                String key = (String) value;
                // The string argument is not used; each call returns a fresh window.
                return new SampleWindow();
            case 4:
                String key2 = (String) value;
                return new SampleWindow();
            case 5:
                String key3 = (String) value;
                return new SampleWindow();
            case 6:
                String key4 = (String) value;
                // A new random value on each call, independent of the key.
                return UUID.randomUUID().toString();
            case 7:
                PlanRecord record = (PlanRecord) value;
                return record.plan;
            case 8:
                SessionParams params = (SessionParams) value;
                // Inverts hasKindMatch, giving true for entries with no kind match.
                return !params.hasKindMatch();
            case 9:
                SessionParams params2 = (SessionParams) value;
                // True when no code point of the region passes HanScriptPredicate; an empty region
                // also gives true.
                return !params2.region.codePoints().anyMatch(new HanScriptPredicate());
            case 10:
                SessionParams params3 = (SessionParams) value;
                return params3.region;
            case 11:
                SessionParams params4 = (SessionParams) value;
                return params4.name;
            case 12:
                ForecastQuery query = (ForecastQuery) value;
                return query.origin.subtitle;
            case 13:
                ForecastQuery query2 = (ForecastQuery) value;
                return query2.origin.subtitle;
            case 14:
                ForecastQuery query3 = (ForecastQuery) value;
                return query3.origin.region;
            case 15:
                String key5 = (String) value;
                return new SampleWindow();
            case 16:
                SampleWindow window = (SampleWindow) value;
                return window.summarize();
            case 17:
                ForecastQuery query4 = (ForecastQuery) value;
                return query4.origin.extra;
            case 18:
                PollableFd socket = (PollableFd) value;
                return socket.pollFd;
            case 19:
                // Ids 19, 20 and the default read the same fields as ids 13, 14 and 17, but from
                // the key of a map entry.
                ForecastQuery query5 = (ForecastQuery) ((Map.Entry) value).getKey();
                return query5.origin.subtitle;
            case 20:
                ForecastQuery query6 = (ForecastQuery) ((Map.Entry) value).getKey();
                return query6.origin.region;
            // Every id above 20, and any negative id, lands here and needs a Map.Entry argument.
            default:
                ForecastQuery query7 = (ForecastQuery) ((Map.Entry) value).getKey();
                return query7.origin.extra;
        }
    }
}
