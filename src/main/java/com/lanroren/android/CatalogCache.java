/*
 * Keeps a per-scope product catalogue in a local SQLite database and mirrors the current scope's
 * entries as in-memory views joined with details of installed Android packages. loadScope switches
 * the scope and rebuilds the views from disk. storeProducts then takes paged product lists and
 * stamps each row with a per-sync value, so the final page can purge rows not seen during that
 * sync. A packages table maps package names to products, which lets hasPackage,
 * scanInstalledPackages and refreshPackage go from a package to the products that list it. The
 * views map, snapshot, packageInfos and installedPackages are shared state changed inside
 * synchronized methods.
 */
package com.lanroren.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.icu.text.Transliterator;

import app.ui.VpnUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogCache {
  /**
   * The catalogue counts as fresh for 24 hours, 86,400,000 ms, after the last complete sync.
   */
  public static final long MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(24L);
  public final SQLiteDatabase database;
  public final PackageManager packageManager;
  /**
   * Views of the current scope keyed by product id; insertion order becomes the order of the
   * snapshot list.
   */
  public final LinkedHashMap<String, SessionParams> views = new LinkedHashMap<>();
  /**
   * Immutable copy of the views' values, rebuilt after each change, so a list already handed out
   * is unaffected by later changes to views.
   */
  public List<SessionParams> snapshot = List.of();
  /**
   * Package details that toView attaches to views, keyed by package name.
   */
  public final LinkedHashMap<String, InstalledPackage> packageInfos = new LinkedHashMap<>();
  /**
   * All candidate package names from the last scanInstalledPackages; storeProducts looks up
   * details only for names in this set.
   */
  public Set<String> installedPackages = Set.of();
  /**
   * Identifies the current sync source; storeProducts compares it by reference and ignores pages
   * from any other source.
   */
  public Object owner;
  public String scope = "";
  public String version = "";
  /**
   * Time of the last complete sync for this scope, or 0 when none has finished or a sync is in
   * progress.
   */
  public long completedAt;
  /**
   * Value written into the seen column of every product stored during the current sync.
   */
  public long seenStamp;

  /**
   * Opens or creates the database in the no-backup files directory and creates the three tables if
   * absent; products and packages are keyed per scope, and catalog_state holds one row per scope.
   */
  public CatalogCache(Context context) {
    packageManager = context.getPackageManager();
    database = SQLiteDatabase.openOrCreateDatabase(
        new File(context.getNoBackupFilesDir(), "mobile-catalog.sqlite"),
        null);
    database.execSQL("CREATE TABLE IF NOT EXISTS products("
        + "scope TEXT NOT NULL, id TEXT NOT NULL, body TEXT NOT NULL, "
        + "seen INTEGER NOT NULL, PRIMARY KEY(scope,id))");
    database.execSQL("CREATE TABLE IF NOT EXISTS packages("
        + "scope TEXT NOT NULL, name TEXT NOT NULL, product TEXT NOT NULL, "
        + "PRIMARY KEY(scope,name,product))");
    database.execSQL("CREATE TABLE IF NOT EXISTS catalog_state("
        + "scope TEXT PRIMARY KEY, version TEXT NOT NULL, completed_at INTEGER NOT NULL)");
  }

  /**
   * Clears all in-memory state, reads the scope's version and completion time, then parses each
   * stored body, ordered by id, into a view. Views carry no package details yet, because
   * packageInfos was just cleared.
   */
  public final synchronized void loadScope(String platformScope, Object nextOwner) throws JSONException {
    scope = platformScope;
    owner = nextOwner;
    views.clear();
    packageInfos.clear();
    installedPackages = Set.of();
    snapshot = List.of();
    version = "";
    completedAt = 0L;
    try (Cursor cursor = database.rawQuery(
        "SELECT version,completed_at FROM catalog_state WHERE scope=?",
        new String[] {scope})) {
      if (cursor.moveToFirst()) {
        version = cursor.getString(0);
        completedAt = cursor.getLong(1);
      }
    }
    try (Cursor cursor = database.rawQuery(
        "SELECT body FROM products WHERE scope=? ORDER BY id",
        new String[] {scope})) {
      while (cursor.moveToNext()) {
        ArticleDetails item = VpnUtils.parseProduct(new JSONObject(cursor.getString(0)));
        views.put(item.title, toView(item, false));
      }
    } catch (Exception error) {
      completedAt = 0L;
      throw error;
    }
    snapshot = List.copyOf(views.values());
  }

  /**
   * Writes one page of a sync for the current scope in a single transaction, then applies the same
   * changes to the views. A sync is a first page, any middle pages, and a page with last set; on
   * that last page, products not written during the sequence are deleted.
   */
  public final synchronized void storeProducts(Object source, List<ArticleDetails> items, boolean firstPage,
      String nextVersion, boolean last) throws IOException, JSONException {
    // Pages from a source other than the one set by loadScope are dropped, so a sync begun for an
    // earlier scope cannot write into the new one.
    if (owner != source) {
      return;
    }
    if (firstPage) {
      // Keeps the stamp strictly increasing: with seenStamp 1000 and the clock at 1000 it becomes
      // 1001, so rows from an earlier sync never share the new stamp.
      seenStamp = Math.max(System.currentTimeMillis(), seenStamp + 1);
    }
    LinkedHashMap<String, SessionParams> updates = new LinkedHashMap<>();
    List<String> removed = new ArrayList<>();
    database.beginTransaction();
    try {
      // Starting a sync marks the stored state incomplete, so an interrupted sync does not count
      // as fresh after a reload.
      if (firstPage) {
        ContentValues reset = new ContentValues();
        reset.put("completed_at", 0);
        database.update("catalog_state", reset, "scope=?", new String[] {scope});
        completedAt = 0L;
      }
      for (ArticleDetails item : items) {
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("id", item.title);
        values.put("body", toJson(item).toString());
        values.put("seen", seenStamp);
        if (database.insertWithOnConflict(
            "products", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
          throw new IOException("目录缓存写入失败");
        }
        // The product's package links are replaced rather than merged, so a package dropped from a
        // product loses its row.
        database.delete("packages", "scope=? AND product=?", new String[] {scope, item.title});
        for (String packageName : item.authors) {
          ContentValues relation = new ContentValues();
          relation.put("scope", scope);
          relation.put("name", packageName);
          relation.put("product", item.title);
          if (database.insertWithOnConflict(
              "packages", null, relation, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new IOException("目录包索引写入失败");
          }
          // Details are fetched only for packages known to be installed and not yet cached; a
          // package that is not installed is not stored.
          if (installedPackages.contains(packageName) && !packageInfos.containsKey(packageName)) {
            InstalledPackage installed = loadPackageInfo(packageName);
            if (installed.installed) {
              packageInfos.put(packageName, installed);
            }
          }
        }
        updates.put(item.title, toView(item, false));
      }
      // Every product not restamped during this sync is obsolete: its ids are collected for
      // removal from memory, then its rows and any package links to missing products are deleted.
      if (last) {
        try (Cursor obsolete = database.rawQuery(
            "SELECT id FROM products WHERE scope=? AND seen<>?",
            new String[] {scope, Long.toString(seenStamp)})) {
          while (obsolete.moveToNext()) {
            removed.add(obsolete.getString(0));
          }
        }
        database.delete("products", "scope=? AND seen<>?",
            new String[] {scope, Long.toString(seenStamp)});
        database.delete("packages",
            "scope=? AND product NOT IN (SELECT id FROM products WHERE scope=?)",
            new String[] {scope, scope});
        // Records the version and completion time; CONFLICT_REPLACE also creates the row on a
        // scope's first completed sync.
        ContentValues state = new ContentValues();
        state.put("scope", scope);
        state.put("version", nextVersion);
        state.put("completed_at", System.currentTimeMillis());
        if (database.insertWithOnConflict(
            "catalog_state", null, state, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
          throw new IOException("目录缓存状态写入失败");
        }
      }
      // An exception skips this line, so endTransaction rolls back the whole page and the
      // in-memory views stay unchanged.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    // Memory is changed only after the commit, so the views follow what the database holds.
    for (String id : removed) {
      views.remove(id);
    }
    views.putAll(updates);
    // The version is updated on every page, but completedAt only on the last one.
    version = nextVersion;
    if (last) {
      completedAt = System.currentTimeMillis();
    }
    snapshot = List.copyOf(views.values());
  }

  /**
   * True when any product in the current scope lists the package.
   */
  public final synchronized boolean hasPackage(String packageName) {
    try (Cursor cursor = database.rawQuery(
        "SELECT 1 FROM packages WHERE scope=? AND name=? LIMIT 1",
        new String[] {scope, packageName})) {
      return cursor.moveToFirst();
    }
  }

  /**
   * Rebuilds the view of each product linked to a package in either the old or the new map, so
   * views lose details of dropped packages and gain those of added ones.
   */
  public final synchronized void replacePackageInfos(LinkedHashMap<String, InstalledPackage> nextPackages) {
    var previous = new LinkedHashSet<String>(packageInfos.keySet());
    previous.addAll(nextPackages.keySet());
    packageInfos.clear();
    packageInfos.putAll(nextPackages);
    for (var packageName : previous) {
      refreshPackage(packageName);
    }
    snapshot = List.copyOf(views.values());
  }

  /**
   * Unlike stored views, this one keeps the full package list, with placeholders for unknown
   * packages, and the regions.
   */
  public final synchronized SessionParams findProductView(String productId) {
    var item = findEntry(productId);
    return item == null ? null : toView(item, true);
  }

  public final synchronized boolean isFresh() {
    var age = System.currentTimeMillis() - completedAt;
    // Age must be non-negative, so a completion time ahead of the clock is stale; one completed an
    // hour ago gives age 3,600,000, below the limit.
    return completedAt > 0L && age >= 0L && age < MAX_AGE_MILLIS;
  }

  /**
   * Gathers candidate names from installed packages, launcher activities and the required list,
   * then keeps those that a catalogue product references and that resolve as installed. Package
   * manager queries and loadPackageInfo run outside the lock; only hasPackage and the final
   * assignment take it.
   */
  public final LinkedHashMap<String, InstalledPackage> scanInstalledPackages(List<String> requiredPackages)
      throws IOException {
    var packageNames = new LinkedHashSet<String>();
    for (var installed : packageManager.getInstalledPackages(0)) {
      packageNames.add(installed.packageName);
    }
    var launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    for (var launcher : packageManager.queryIntentActivities(launcherIntent, 0)) {
      if (launcher.activityInfo != null) {
        packageNames.add(launcher.activityInfo.packageName);
      }
    }
    // Required names are checked even when neither package manager query reported them.
    packageNames.addAll(requiredPackages);
    var result = new LinkedHashMap<String, InstalledPackage>();
    for (var packageName : packageNames) {
      if (hasPackage(packageName)) {
        var installed = loadPackageInfo(packageName);
        if (installed.installed) {
          result.put(packageName, installed);
        }
      }
    }
    synchronized (this) {
      installedPackages = Set.copyOf(packageNames);
    }
    return result;
  }

  /**
   * Returns null when the product is absent; a body that cannot be parsed is wrapped in
   * IllegalStateException.
   */
  public final ArticleDetails findEntry(String productId) {
    synchronized (this) {
      try (Cursor cursor = database.rawQuery(
          "SELECT body FROM products WHERE scope=? AND id=?",
          new String[] {scope, productId})) {
        if (!cursor.moveToFirst()) {
          return null;
        }
        try {
          return VpnUtils.parseProduct(new JSONObject(cursor.getString(0)));
        } catch (Exception error) {
          throw new IllegalStateException("Cannot read cached catalogue entry", error);
        }
      }
    }
  }

  /**
   * With includePackageRequests false, only packages present in packageInfos appear and regions
   * are empty. With true, every listed name appears, with a not-installed placeholder for unknown
   * ones, and regions are included.
   */
  public final SessionParams toView(ArticleDetails item, boolean includePackageRequests) {
    var packages = new ArrayList<InstalledPackage>();
    for (var packageName : item.authors) {
      var installed = packageInfos.get(packageName);
      if (installed != null) {
        packages.add(installed);
      } else if (includePackageRequests) {
        packages.add(new InstalledPackage(packageName, packageName, false, false, false, -1,
            "", List.of()));
      }
    }
    // Search text is the aliases, then the display name transliterated from Han to Latin and then
    // to ASCII, lowercased, then the package names, one per line.
    String searchName = "";
    try {
      searchName = VpnUtils.buildSearchTerms(Transliterator
          .getInstance("Han-Latin; Latin-ASCII")
          .transliterate(item.subtitle)
          .toLowerCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      // Without a usable transliteration the name is left out of the search text.
    }
    var text = String.join("\n", item.images) + "\n"
        + searchName
        + "\n" + String.join("\n", item.authors);
    return new SessionParams(
        item.title,
        item.subtitle,
        includePackageRequests ? item.authors : packages.stream().map(package1 -> package1.packageName).toList(),
        List.copyOf(packages),
        item.summary,
        text,
        includePackageRequests ? item.comments : List.of(),
        item.link);
  }

  /**
   * Returns a not-installed placeholder with uid -1 when the package is not found. The shared list
   * holds every package under the same uid, or just this package when the manager returns null.
   */
  public final InstalledPackage loadPackageInfo(String packageName) throws IOException {
    try {
      var installed = packageManager.getPackageInfo(packageName, 0);
      var app = installed.applicationInfo;
      if (app == null) {
        throw new IOException("Android 未返回应用信息");
      }
      var androidPackages = packageManager.getPackagesForUid(app.uid);
      String label = packageManager.getApplicationLabel(app).toString();
      boolean canLaunch = packageManager.getLaunchIntentForPackage(packageName) != null;
      boolean isGame = app.category == ApplicationInfo.CATEGORY_GAME;
      int uid = app.uid;
      String version = Long.toString(installed.getLongVersionCode());
      List<String> shared = androidPackages == null
          ? List.of(packageName)
          : List.copyOf(Arrays.asList(androidPackages));
      return new InstalledPackage(packageName, label, true, canLaunch, isGame, uid, version, shared);
    } catch (PackageManager.NameNotFoundException ignored) {
      return new InstalledPackage(packageName, packageName, false, false, false, -1, "", List.of());
    }
  }

  /**
   * Rebuilds the stored-style view of each product in the current scope that lists the package;
   * the caller is left to rebuild the snapshot.
   */
  public final void refreshPackage(String packageName) {
    try (Cursor cursor = database.rawQuery(
        "SELECT product FROM packages WHERE scope=? AND name=?",
        new String[] {scope, packageName})) {
      while (cursor.moveToNext()) {
        var item = findEntry(cursor.getString(0));
        if (item != null) {
          views.put(item.title, toView(item, false));
        }
      }
    }
  }

  /**
   * Builds the JSON body stored in products: title becomes product_id, subtitle display_name,
   * authors package_name objects, images aliases, comments regions and link logo.
   */
  public static JSONObject toJson(ArticleDetails item) throws JSONException {
    var authors = new JSONArray();
    var comments = new JSONArray();
    for (var packageName : item.authors) {
      authors.put(new JSONObject().put("package_name", packageName));
    }
    for (var region : item.comments) {
      comments.put(new JSONObject()
          .put("region_id", region.regionId())
          .put("display_name", region.displayName())
          .put("exit_countries", new JSONArray(region.exitCountries()))
          .put("target_region_id", region.targetRegionId())
          .put("exit_region_ids", new JSONArray(region.exitRegionIds())));
    }
    return new JSONObject()
        .put("product_id", item.title)
        .put("display_name", item.subtitle)
        .put("packages", authors)
        .put("aliases", new JSONArray(item.images))
        .put("display_kind", item.summary)
        .put("kind", item.category)
        .put("rule_revision", item.publishedAt)
        .put("regions", comments)
        .put("logo", item.link);
  }

  /**
   * Copies each element, in order, into a new list; an empty array gives an empty list.
   */
  public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
    var values = new ArrayList<String>();
    for (var index = 0; index < array.length(); index++) {
      values.add(array.getString(index));
    }
    return values;
  }
}
