/*
 * Runs one of five background or scheduler jobs picked by kind; each constructor fixes the kind
 * and its own slot layout. Kind 0 fetches a catalog page on a worker, stores it, and passes the
 * page or its exception to the scheduler as kind 1. Kind 1 applies the page on the scheduler and
 * queues another kind 0 while a revision remains. Kind 2 runs an ICMP probe for one entry, records
 * a failure on its sample window, then runs the health check task. Kind 3 applies discovered
 * routes and any higher kind records a route error, both only for the still-current measurement.
 */
package com.lanroren.android;

import android.net.Network;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import app.ui.VpnUtils;
import api.ApiClient;
import org.json.JSONObject;

public final class LoginTask implements Runnable {
	public final int kind;

	public final Object target;

	public final Object first;

	public final Object second;

	public final Object third;

	public final Object fourth;

	public LoginTask(VpnSessionController vpnsessioncontroller, ApiClient apiClient, CatalogCache catalogCache, Exception exception, PackageList packageList) {
		this.kind = 1;
		target = vpnsessioncontroller;
		first = apiClient;
		second = catalogCache;
		third = exception;
		fourth = packageList;
	}

	/**
	 * Used for kind 3 and above. For kind 3, result must be a RouteDiscovery; for any other kind it
	 * must be an Exception, or run() throws ClassCastException.
	 */
	public LoginTask(VpnSessionController vpnsessioncontroller, CancelScope cancelscope, ApiClient apiClient, android.net.Network network, Object result, int i) {
		this.kind = i;
		target = vpnsessioncontroller;
		third = cancelscope;
		first = apiClient;
		fourth = network;
		second = result;
	}

	/**
	 * Kind 0: third holds the catalog version and fourth the cursor sent with the request.
	 */
	public LoginTask(VpnSessionController vpnsessioncontroller, String s, String s1, ApiClient apiClient, CatalogCache catalogCache) {
		this.kind = 0;
		target = vpnsessioncontroller;
		third = s;
		fourth = s1;
		first = apiClient;
		second = catalogCache;
	}

	/**
	 * Kind 2: target holds the sample window rather than a controller, and first holds the cancel
	 * scope.
	 */
	public LoginTask(String s, SampleWindow rttwindow, android.net.Network network, CancelScope cancelscope, HealthCheckTask healthchecktask) {
		this.kind = 2;
		third = s;
		target = rttwindow;
		fourth = network;
		first = cancelscope;
		second = healthchecktask;
	}

	@Override
	public final void run() {
		int i = this.kind;
		switch (i) {
			case 0: {
				// Fetch one catalog page in the background, then hand the result back to the scheduler
				VpnSessionController vpnsessioncontroller = (VpnSessionController) target;
				String s = (String) third;
				String s1 = (String) fourth;
				ApiClient apiClient = (ApiClient) first;
				CatalogCache catalogCache = (CatalogCache) second;
				Exception ioexception = null;
				PackageList parsedCatalog = null;
				try {
					JSONObject payload = new JSONObject().put("contract_version", "android-package-catalog-1").put("version", s).put("cursor",
							(Object) s1);
					JSONObject response = VpnSessionController.copyApiClient(apiClient).post("android/catalog", payload);
					parsedCatalog = VpnUtils.parseProductList(response);
					// Drop the page if the session or catalog changed while it was loading
					if (vpnsessioncontroller.apiClient != apiClient || !vpnsessioncontroller.isLoggedIn() || vpnsessioncontroller.productCatalog != catalogCache)
						return;
					// The flags passed are whether this request had an empty cursor and whether
					// the response carried an empty versionName.
					catalogCache.storeProducts(apiClient, parsedCatalog.items, s1.isEmpty(), parsedCatalog.packageId, parsedCatalog.versionName.isEmpty());
				} catch (Exception e) {
					ioexception = e;
				}
				vpnsessioncontroller.scheduler.execute(new LoginTask(vpnsessioncontroller, apiClient, catalogCache, ioexception, parsedCatalog));
				break;
			}
			case 1:
				// Apply a fetched catalog page and request the next one while a cursor remains
				VpnSessionController vpnsessioncontroller1 = (VpnSessionController) target;
				ApiClient apiClient1 = (ApiClient) first;
				CatalogCache catalogCache1 = (CatalogCache) second;
				Exception ioexception = (Exception) third;
				PackageList parsedCatalog = (PackageList) fourth;
				// Rechecked because the session or catalog may have changed between the worker run
				// and the scheduler run.
				if (vpnsessioncontroller1.apiClient != apiClient1 || !vpnsessioncontroller1.isLoggedIn() || vpnsessioncontroller1.productCatalog != catalogCache1)
					return;
				if (ioexception != null) {
					vpnsessioncontroller1.catalogRefreshing = false;
					vpnsessioncontroller1.refreshReason = VpnSessionController.errorMessage(ioexception);
					vpnsessioncontroller1.refreshSelectedProducts();
					vpnsessioncontroller1.publishState();
				} else {
					vpnsessioncontroller1.catalogSource = parsedCatalog.packageId;
					vpnsessioncontroller1.catalogRevision = parsedCatalog.versionName;
					// An empty revision ends paging. Otherwise packageId and versionName become
					// the version and cursor of the next kind 0 fetch.
					if (vpnsessioncontroller1.catalogRevision.isEmpty()) {
						vpnsessioncontroller1.catalogRefreshing = false;
						vpnsessioncontroller1.refreshSelectedProducts();
					} else
						vpnsessioncontroller1.workerExecutor.execute(new LoginTask(vpnsessioncontroller1, vpnsessioncontroller1.catalogSource, vpnsessioncontroller1.catalogRevision,
								apiClient1, catalogCache1));
					vpnsessioncontroller1.publishState();
				}
				break;
			case 2:
				// Measure a single entry over ICMP and record the failure on its sample window
				String s2 = (String) third;
				SampleWindow rttwindow = (SampleWindow) target;
				Network network = (Network) fourth;
				CancelScope cancelscope = (CancelScope) first;
				HealthCheckTask healthchecktask = (HealthCheckTask) second;
				try {
					RouteUtils.runIcmpProbes(HashUtil.singletonMap(s2, rttwindow), network, cancelscope);
				} catch (CancellationException ignored) {
				} catch (Exception e) {
					String message = VpnSessionController.errorMessage(e);
					// The message, the cleared summary and the global sequence bump happen under
					// the window's lock, so other code synchronizing on the window sees them
					// together.
					synchronized (rttwindow) {
						rttwindow.source = message;
						rttwindow.cachedSummary = null;
						RouteUtils.sequence.incrementAndGet();
					}
					Log.w("StarCross", "Entry ICMP measurement failed", e);
				} finally {
					// Runs whether the probe succeeded, failed or was cancelled.
					healthchecktask.run();
				}
				break;
			case 3: {
				VpnSessionController vpnsessioncontroller2 = (VpnSessionController) target;
				CancelScope cancelscope1 = (CancelScope) third;
				ApiClient apiclient3 = (ApiClient) first;
				Network network2 = (Network) fourth;
				RouteDiscovery refreshedRoutes = (RouteDiscovery) second;
				// Results for an outdated scope, client or network are dropped.
				if (vpnsessioncontroller2.isCurrentMeasurement(cancelscope1, apiclient3, network2)) {
					vpnsessioncontroller2.routeCandidates = refreshedRoutes.tags;
					Collection excluded = refreshedRoutes.links;
					HashSet excludedCopy = new HashSet<>(excluded.size());
					for (Object route : excluded) {
						// A null route throws NullPointerException after routeCandidates is
						// already set but before the other fields change.
						Objects.requireNonNull(route);
						excludedCopy.add(route);
					}
					vpnsessioncontroller2.unavailableRoutes = Collections.unmodifiableSet(excludedCopy);
					vpnsessioncontroller2.routingMode = refreshedRoutes.footer;
					vpnsessioncontroller2.routeOptions = refreshedRoutes.items;
					vpnsessioncontroller2.routeStatus = refreshedRoutes.key;
					vpnsessioncontroller2.statusNote = refreshedRoutes.body;
					// The same body text feeds both the status note and the route error.
					vpnsessioncontroller2.routeError = refreshedRoutes.body;
					vpnsessioncontroller2.preparationTriedRoutes = Collections.emptySet();
					vpnsessioncontroller2.cancelRouteSelection();
					vpnsessioncontroller2.selectingRoute = false;
					vpnsessioncontroller2.publishState();
				}
				break;
			}
			default: {
				VpnSessionController vpnsessioncontroller3 = (VpnSessionController) target;
				CancelScope cancelscope2 = (CancelScope) third;
				ApiClient apiclient4 = (ApiClient) first;
				Network network3 = (Network) fourth;
				Exception ioexception1 = (Exception) second;
				// The prefix depends on whether route candidates are already known. This branch
				// does not publish state.
				if (vpnsessioncontroller3.isCurrentMeasurement(cancelscope2, apiclient4, network3))
					vpnsessioncontroller3.routeError = vpnsessioncontroller3.statusNote = (vpnsessioncontroller3.routeCandidates.isEmpty() ? "线路读取失败：" : "线路或推荐未更新：")
							+ VpnSessionController.errorMessage(ioexception1);
				break;
			}
		}
	}
}
