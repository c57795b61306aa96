/*
 * Carries out one of three settings actions chosen by kind: open the system VPN settings, open
 * this app's details screen, or build a diagnostics report and copy it to the clipboard. The
 * two-argument constructor fixes kind 2, and every kind other than 0 and 1 takes the export path.
 * The export reads model.diagnostics and model.currentState while holding the lock on
 * model.diagnostics, builds a JSONObject from them, and then flattens it into one key=value line
 * per key. Any exception while building the report becomes a failure toast, and the clipboard is
 * left alone.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lanroren.android.AppState;
import com.lanroren.android.ConnectionInfo;
import com.lanroren.android.ConnectionState;
import com.lanroren.android.HashUtil;
import com.lanroren.android.IntTriple;
import com.lanroren.android.LocationFix;
import com.lanroren.android.MainActivity;
import com.lanroren.android.NodeStats;
import com.lanroren.android.LanroRen;
import com.lanroren.android.SubscriptionStatus;
import com.lanroren.android.VpnSessionController;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class SettingsTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final VpnSessionController model;

    /**
     * Kind 2 selects the diagnostics export.
     */
    public SettingsTask(VpnSessionController model, MainActivity activity) {
        super();
        this.kind = 2;
        this.model = model;
        this.activity = activity;
    }

    public SettingsTask(MainActivity activity, VpnSessionController model, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
        this.model = model;
    }

    @Override
    public final void run() {
        // Only 0 and 1 have their own branches. Every other kind, including 2, exports
        // diagnostics.
        switch (this.kind) {
            case 0 -> {
                MainActivity activity = this.activity;
                Intent intent = new Intent("android.settings.VPN_SETTINGS");
                // startActivity throws ActivityNotFoundException, a RuntimeException, when no
                // activity handles the action, so that case becomes a toast.
                try {
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    activity.showToast("系统没有提供这个设置入口");
                }
            }
            case 1 -> {
                MainActivity activity = this.activity;
                VpnStatusSheet sheet = this.model.systemChecker;
                // target must hold the LanroRen instance, or this cast throws before any
                // intent is built.
                LanroRen app = (LanroRen) sheet.target;
                // The package: URI names this app, so the details screen opens for this app and
                // not another package.
                Uri uri = Uri.parse("package:" + app.getPackageName());
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                try {
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    activity.showToast("系统没有提供这个设置入口");
                }
            }
            default -> {
                // Builds a key=value diagnostics report and copies it to the clipboard.
                String report = null;
                // The whole report build runs under this monitor, so code that also synchronizes
                // on model.diagnostics cannot change it midway. The toast and clipboard steps run
                // after the lock is released.
                synchronized (model.diagnostics) {
                    try {
                        JSONObject object = new JSONObject();
                        // Nullable values are mapped to JSONObject.NULL because put with a null
                        // value removes the key, and the mapping keeps the key present with a null
                        // value. errorCode must be non-null, or equals throws and the export
                        // fails. When it is "NONE", the failure elapsed time is written as null.
                        object.put("product", "StarCross Android").put("version", "1.0.5").put("public_build", 1000005)
                                .put("android_api", Build.VERSION.SDK_INT).put("local_run", model.diagnostics.deadlineMillis)
                                .put("phase", model.currentState.state.name()).put("local_up", model.currentState.connected)
                                .put("physical_transport", model.diagnostics.lastStatus)
                                .put("first_failure", model.diagnostics.errorCode)
                                .put("first_failure_phase", model.diagnostics.failedPhase)
                                .put("first_failure_elapsed_ms",
                                        model.diagnostics.errorCode.equals("NONE") ? JSONObject.NULL
                                                : model.diagnostics.failedAtMillis)
                                .put("mtu_submission", model.diagnostics.sealStatus)
                                .put("measured_uplink_outer_ipv4",
                                        model.diagnostics.mtuRoundLimit == null ? JSONObject.NULL
                                                : model.diagnostics.mtuRoundLimit)
                                .put("measured_downlink_outer_ipv4",
                                        model.diagnostics.mtuBudget == null ? JSONObject.NULL
                                                : model.diagnostics.mtuBudget);
                        // This key is left out entirely when the message is empty, unlike the
                        // nullable keys that appear as null. message must be non-null.
                        if (!model.diagnostics.message.isEmpty()) {
                            object.put("physical_network_end", model.diagnostics.message);
                        }
                        // This key is always present, outside the optional blocks, as a number or
                        // null.
                        object.put("observation_elapsed_ms",
                                model.diagnostics.attemptElapsedMillis == null ? JSONObject.NULL
                                        : model.diagnostics.attemptElapsedMillis);
                        // When snapshot is null, none of its keys appear. timestamp and
                        // elapsedMillis are put as they are, with no null mapping.
                        if (model.diagnostics.snapshot != null) {
                            object.put("rx_bytes",
                                    model.diagnostics.snapshot.downloadBytes == null
                                            ? JSONObject.NULL
                                            : model.diagnostics.snapshot.downloadBytes)
                                    .put("tx_bytes",
                                    model.diagnostics.snapshot.uploadBytes == null
                                            ? JSONObject.NULL
                                            : model.diagnostics.snapshot.uploadBytes)
                                    .put("rx_bytes_per_second",
                                    model.diagnostics.snapshot.downloadRate == null
                                            ? JSONObject.NULL
                                            : model.diagnostics.snapshot.downloadRate)
                                    .put("tx_bytes_per_second",
                                    model.diagnostics.snapshot.uploadRate == null
                                            ? JSONObject.NULL
                                            : model.diagnostics.snapshot.uploadRate)
                                    .put("handshake_epoch_ms",
                                    model.diagnostics.snapshot.handshakeMillis == null
                                            ? JSONObject.NULL
                                            : model.diagnostics.snapshot.handshakeMillis)
                                    .put("sampled_at_epoch_ms", model.diagnostics.snapshot.timestamp)
                                    .put("runtime_ms", model.diagnostics.snapshot.elapsedMillis)
                                    .put("extra_traffic_bytes", model.diagnostics.snapshot.extraTrafficBytes == null
                                            ? JSONObject.NULL
                                            : model.diagnostics.snapshot.extraTrafficBytes);
                        }
                        // sessionContext decides only whether the three backbone keys appear. When
                        // it is null they are absent, not null.
                        if (model.diagnostics.sessionContext != null) {
                            // sampleOrEmpty is read once, so all three keys come from the same
                            // estimate. It must not return null.
                            LocationFix estimate = model.diagnostics.sessionContext.sampleOrEmpty();
                            object.put("backbone_estimate_rtt_ms",
                                    estimate.rttMs == null ? JSONObject.NULL : estimate.rttMs)
                                    .put("backbone_estimate_loss_ratio",
                                            estimate.lossRate == null ? JSONObject.NULL : estimate.lossRate)
                                    .put("backbone_observed_at",
                                            estimate.observedAtMillis == null
                                                    ? JSONObject.NULL
                                                    : Instant.ofEpochMilli(estimate.observedAtMillis).toString());
                        }
                        if (model.diagnostics.endpoint != null) {
                            ConnectionInfo endpoint = model.diagnostics.endpoint;
                            // The type is reported only if its string form is in
                            // HashUtil.sealStatuses(). String.valueOf turns a null type into
                            // "null", so a null or unlisted type is reported as UNKNOWN.
                            object.put("control_mtu_status",
                                    HashUtil.sealStatuses().contains(String.valueOf(endpoint.type()))
                                            ? endpoint.type() : "UNKNOWN")
                                    .put("control_mtu_uplink_inner_ipv4",
                                            endpoint.signal() == null ? JSONObject.NULL : endpoint.signal())
                                    .put("control_mtu_downlink_inner_ipv4",
                                            endpoint.band() == null ? JSONObject.NULL : endpoint.band())
                                    .put("control_mtu_access_uplink_outer_ipv4",
                                            endpoint.channel() == null ? JSONObject.NULL
                                                    : endpoint.channel())
                                    .put("control_mtu_access_downlink_outer_ipv4",
                                            endpoint.speed() == null ? JSONObject.NULL
                                                    : endpoint.speed());
                        }
                        // Like the other blocks, this one appears only when its source is
                        // non-null. Inside it, each nullable number keeps its key with a null
                        // value.
                        if (model.diagnostics.transportConfig != null) {
                            AppState relay = model.diagnostics.transportConfig;
                            // stats, ranking and status must all be non-null here. A null
                            // one throws, and the whole export fails.
                            NodeStats entry = relay.stats;
                            IntTriple mtu = relay.ranking;
                            SubscriptionStatus replication = relay.status;
                            // entry_sampling_failed is true when error is non-empty, so error must
                            // be non-null. replication_state uses the same whitelist pattern
                            // against HashUtil.tunnelStates(), falling back to UNKNOWN.
                            object.put("backend_healthy",
                                            relay.active == null ? JSONObject.NULL : relay.active)
                                    .put("entry_rtt_ms", entry.rttMs == null
                                            ? JSONObject.NULL
                                            : entry.rttMs).put("entry_loss_ratio",
                                            entry.lossRate == null ? JSONObject.NULL : entry.lossRate)
                                    .put("entry_observed_at", entry.observedAt == null
                                            ? JSONObject.NULL
                                            : Instant.ofEpochMilli(entry.observedAt).toString())
                                    .put("entry_sampling_failed", !entry.error.isEmpty())
                                    .put("local_mtu_inner_ipv4", mtu.rank == null
                                            ? JSONObject.NULL
                                            : mtu.rank).put("local_mtu_uplink_inner_ipv4",
                                            mtu.priority == null ? JSONObject.NULL : mtu.priority)
                                    .put("local_mtu_downlink_inner_ipv4", mtu.weight == null
                                            ? JSONObject.NULL
                                            : mtu.weight).put("replication_state",
                                            HashUtil.tunnelStates().contains(String.valueOf(replication.name))
                                                    ? replication.name
                                                    : "UNKNOWN").put("replication_uplink_mean_extra",
                                            replication.amount == null
                                                    ? JSONObject.NULL
                                                    : replication.amount)
                                    .put("replication_downlink_mean_extra", replication.limit == null
                                            ? JSONObject.NULL
                                            : replication.limit).put("replication_spread_us",
                                            replication.tier == null
                                                    ? JSONObject.NULL
                                                    : replication.tier)
                                    .put("copy_sent_bytes", replication.startTime == null
                                            ? JSONObject.NULL
                                            : replication.startTime).put("copy_unknown_bytes",
                                            replication.endTime == null
                                                    ? JSONObject.NULL
                                                    : replication.endTime).put("control_sent_bytes",
                                            replication.expiry == null ? JSONObject.NULL : replication.expiry);
                        }
                        // Each key of stateTimes must be a ConnectionState, or the cast throws and
                        // the export fails. Its enum name becomes the nested key, so a map of
                        // RUNNING to 1200 gives {"RUNNING":1200}.
                        JSONObject stateTimes = new JSONObject();
                        for (Map.Entry<?, ?> state : ((Map<?, ?>) model.diagnostics.stateTimes).entrySet()) {
                            stateTimes.put(((ConnectionState) state.getKey()).name(), state.getValue());
                        }
                        object.put("phase_elapsed_ms", stateTimes);
                        // These two values are the same constant strings in every report.
                        object.put("mtu_trial_send_receive_reject_df",
                                "NOT_EXPOSED_BY_CURRENT_NATIVE_RESULT");
                        object.put("mtu_evidence_scope", "DELIVERED_SIZE_NOT_END_TO_END_DF");
                        // Lines follow the order object.keys() yields. A JSONObject.NULL value
                        // prints as null, and the nested phase object prints as JSON text on its
                        // own line.
                        StringBuilder builder = new StringBuilder();
                        Iterator<?> iterator = object.keys();
                        while (iterator.hasNext()) {
                            String next = (String) iterator.next();
                            // Values go through append, so numbers and booleans print in plain
                            // string form, as in local_up=true.
                            builder.append(next).append('=').append(object.get(next)).append('\n');
                        }
                        report = builder.toString();
                    } catch (Exception ignored) {
                        report = null;
                    }
                }
                // A null report means the build threw, so nothing is copied.
                if (report == null) {
                    activity.showToast("诊断导出失败，未复制");
                } else {
                    // The report goes to the primary clip as plain text under a fixed label,
                    // replacing what the clipboard held.
                    ClipboardManager service = activity.getSystemService(ClipboardManager.class);
                    ClipData clip = ClipData.newPlainText("星渡本地诊断", report);
                    service.setPrimaryClip(clip);
                    activity.showToast("已复制");
                }
            }
        }
    }
}
