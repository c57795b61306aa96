/*
 * Checks and applies a chosen catalog entry as the game or the application selection, but only
 * while session.retiredAttempt still holds this attempt's token. It requires the same logged-in
 * client, no active session, a loaded catalog, a present entry of the matching category and at
 * least one package. It then updates and saves the selection, and clears session state if any of
 * the three snapshotted values changed. The callback is posted only when compareAndSet clears the
 * token, so it fires at most once per attempt.
 */
package com.lanroren.android;

import java.util.stream.Collectors;

import app.ui.ConnectResultConsumer;
import app.ui.FieldExtractor;
import app.ui.ItemFilter;

import java.io.IOException;
import java.util.List;

public final class SelectionTask implements Runnable {
    public final VpnSessionController session;
    public final Object token;
    public final api.ApiClient target;
    public final String entryKey;
    public final boolean forApplication;
    public final ConnectResultConsumer callback;

    public SelectionTask(final VpnSessionController session, final Object token, final api.ApiClient target, final String entryKey, final boolean forApplication, final ConnectResultConsumer callback) {
        this.session = session;
        this.token = token;
        this.target = target;
        this.entryKey = entryKey;
        this.forApplication = forApplication;
        this.callback = callback;
    }

    @Override
    public void run() {
        final var session = this.session;
        final var token = this.token;
        final var target = this.target;
        final var entryKey = this.entryKey;
        final var forApplication = this.forApplication;
        final var callback = this.callback;
        try {
            // A superseded attempt returns quietly, with no report and no callback.
            if (session.retiredAttempt.get() != token) return;
            if (target != session.apiClient || !session.isLoggedIn()) throw new IOException("账号已改变，请重新选择");
            session.requireNoActiveSession();
            final var catalog = session.productCatalog;
            if (catalog == null) throw new IOException("应用库读取尚未完成或已失败");
            final var product = catalog.findProductView(entryKey);
            if (product == null) throw new IOException("此条目已不在总控目录中");
            // For example, forApplication true with locale "game" throws, as does false with
            // "application".
            if (forApplication ? !"application".equals(product.locale) : !"game".equals(product.locale)) throw new IOException("条目类别已更新，请从对应页面选择");
            // The filtered, mapped kinds form an unmodifiable list whose first entry serves as the
            // package when choosing an application.
            final var packages = (List) product.allowedKinds.stream().filter(new ItemFilter(5)).map(new FieldExtractor(2)).collect(Collectors.toUnmodifiableList());
            if (packages.isEmpty()) throw new IOException("请先安装此条目对应的应用");
            // Rechecked just before the session fields change, so a superseded attempt changes
            // nothing.
            if (session.retiredAttempt.get() != token) return;
            final var previous = new Object[]{session.gameProductId, session.applicationProductId, session.selectedProductIds};
            if (forApplication) {
                // A package already claimed by the chosen game cannot also be the application.
                if (session.gameProductIds.contains(packages.get(0))) throw new IOException("此包已由所选游戏接管，保留游戏选择");
                session.applicationProductId = entryKey;
                session.selectedApplicationPackage = (String) packages.get(0);
                session.selectedApplication = (String) packages.get(0);
            } else {
                session.gameProductId = entryKey;
                session.gameProductIds = packages;
                // Choosing a game whose packages include the selected application clears the
                // application choice.
                if (packages.contains(session.selectedApplication)) {
                    session.applicationProductId = "";
                    session.selectedApplication = "";
                    session.selectedApplicationPackage = "";
                }
            }
            session.saveSelection();
            if (!previous[0].equals(session.gameProductId) || !previous[1].equals(session.applicationProductId) || !previous[2].equals(session.selectedProductIds)) session.clearSessionState();
        } catch (final Exception e) {
            // The token is cleared only if it is still current, so a failure after being
            // superseded is neither reported nor answered.
            if (session.retiredAttempt.compareAndSet(token, null)) {
                session.reportFailure("选择未完成", e);
                session.publishState();
                session.mainHandler.post(new BooleanCallbackTask(callback, 0));
            }
            return;
        }
        if (session.retiredAttempt.get() != token) return;
        session.publishState();
        if (session.retiredAttempt.compareAndSet(token, null)) session.mainHandler.post(new BooleanCallbackTask(callback, 1));
    }
}
