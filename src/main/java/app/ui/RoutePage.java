/*
 * Builds and refreshes the route-choice sheet: a header with a refresh button, a status banner, a
 * region spinner, a summary row and a list of route cards. onAttach renders each StatusSnapshot
 * and compares it with the values it last drew, so the card list is rebuilt only on change.
 * reportVisibleRoutes hands the ids of on-screen cards to the controller. onDetach removes the
 * root's tree listeners and passes cleanup work to the controller.
 */
package app.ui;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanroren.android.DispatchTask;
import com.lanroren.android.MainActivity;
import com.lanroren.android.PlanRecord;
import com.lanroren.android.RouteStatus;
import com.lanroren.android.StringPair;
import com.lanroren.android.StatusSnapshot;
import com.lanroren.android.TunnelTask;
import com.lanroren.android.VpnSessionController;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public final class RoutePage implements SheetHost {
   public final MainActivity activity;
   public final ViewFactory uiFactory;
   public final VpnSessionController controller;
   public final LinearLayout root;
   public final StatusBanner statusBanner;
   public final TextView summaryText;
   public final TextView hintText;
   public final LinearLayout summaryRow;
   public final Spinner regionSpinner;
   public final LinearLayout routeList;
   public final Button refreshButton;
   /**
    * Holds only the route cards, not the automatic card, each tagged with its route id; it is
    * cleared and refilled whenever onAttach rebuilds the list.
    */
   public final ArrayList<View> routeViews = new ArrayList<>();
   /**
    * Both listeners are added to the root's tree observer in the constructor and removed in
    * onDetach.
    */
   public final ScrollCallback scrollListener = new ScrollCallback(this, 1);
   public final LayoutCallback layoutListener = new LayoutCallback(this, 1);
   public StatusSnapshot state;
   /**
    * True only while onAttach swaps the spinner adapter and sets its selection.
    */
   public boolean updatingSpinner;
   public boolean lastBusy;
   /**
    * The last* fields record what the current card list was drawn from. lastRoutes, lastRegion and
    * lastContinent start null, so the first onAttach always rebuilds.
    */
   public String lastRecommendedId = "";
   public String lastRegion;
   public String lastSelectedId = "";
   public List<PlanRecord> lastRoutes;
   public boolean lastActive;
   public String lastContinent;
   public List<StringPair> spinnerItems = Collections.emptyList();
   /**
    * Set by onDetach; once it is true, reportVisibleRoutes does nothing.
    */
   public boolean destroyed;

   public RoutePage(MainActivity activity) {
      this.activity = activity;
      this.uiFactory = activity.viewFactory;
      this.controller = activity.controller;
      this.root = this.uiFactory.createVerticalLayout();
      // The refresh button runs ControllerTask kind 2, which calls controller.resetMeasurements,
      // the same call the constructor makes last.
      this.refreshButton = this.uiFactory
         .createTextButton("刷新", -15526890, new ControllerTask(this.controller, 2));
      this.root.addView(BottomSheet.createHeader(this.uiFactory, activity, "选择线路", this.refreshButton));
      LinearLayout content = this.uiFactory.createVerticalLayout();
      content.setPadding(this.uiFactory.dp(16.0F), this.uiFactory.dp(4.0F), this.uiFactory.dp(16.0F), this.uiFactory.dp(16.0F));
      this.statusBanner = new StatusBanner(this.uiFactory);
      content.addView(this.statusBanner.root);
      this.regionSpinner = new Spinner(this.uiFactory.context);
      content.addView(this.regionSpinner);
      this.regionSpinner.setContentDescription("出口地区");
      this.regionSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this));
      this.summaryText = this.uiFactory.createBoldText("", 16.0F, -15526890);
      this.hintText = this.uiFactory.createText("", 13.0F, -11184550);
      this.summaryRow = this.uiFactory.createTitledBlock(this.summaryText, this.hintText);
      content.addView(this.summaryRow);
      this.routeList = this.uiFactory.createVerticalLayout();
      this.routeList.setBackground(this.uiFactory.createRoundedBackground(-658451, 12.0F));
      this.routeList.setClipToOutline(true);
      this.uiFactory.addWithTopMargin(content, this.routeList, 8.0F);
      this.root.addView(content);
      this.root.getViewTreeObserver().addOnScrollChangedListener(this.scrollListener);
      this.root.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
      // Measurements are reset each time a page is constructed, before any onAttach.
      this.controller.resetMeasurements();
   }

   @Override
   public final LinearLayout getLayout() {
      return this.root;
   }

   @Override
   public final void onAttach(StatusSnapshot newState) {
      this.state = newState;
      RouteStatus status = newState.routeStatus;
      boolean connected = newState.connected;
      boolean loggedIn = newState.loggedIn;
      boolean busy = ButtonState.isBusy(newState);
      this.updatingSpinner = true;
      // The adapter is replaced only when the region list differs by equals, so repeated snapshots
      // with the same lines keep the existing adapter.
      if (!this.spinnerItems.equals(status.lines)) {
         this.spinnerItems = status.lines;
         ArrayList<String> labels = new ArrayList<>();
         labels.add("智能匹配");

         for (StringPair item : this.spinnerItems) {
            labels.add(item.value);
         }

         ArrayAdapter<String> adapter = new ArrayAdapter<>(
            this.uiFactory.context, android.R.layout.simple_spinner_item, labels
         );
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         this.regionSpinner.setAdapter(adapter);
      }

      String regionId = status.preferredRouteId;
      int selection = 0;

      // Position 0 is the automatic choice, so regions start at 1
      for (int index = 0; index < this.spinnerItems.size(); index++) {
         // There is no break, so the last matching entry wins, and an unknown or empty regionId
         // leaves selection 0. Example: lines [jp, us] with preferred id us gives position 2.
         if (this.spinnerItems.get(index).name.equals(regionId)) {
            selection = index + 1;
         }
      }

      this.regionSpinner.setSelection(selection);
      // The region can change only when nothing is busy and no connection is up; refresh also
      // needs a login and no load in progress.
      this.regionSpinner.setEnabled(!busy && !connected);
      this.updatingSpinner = false;
      this.refreshButton.setEnabled(loggedIn && !connected && !status.loading && !busy);
      // When logged out, refresh is hidden entirely rather than only disabled.
      ViewFactory.setVisibleFlag(this.refreshButton, loggedIn);
      // Banner priority: an error wins, then loading with routes already shown. Loading with no
      // routes hides the banner and leaves the summary row to show the status message.
      if (!status.error.isEmpty()) {
         this.statusBanner.show(3, "线路读取或探测失败", status.error, true);
      } else if (status.loading && !status.routes.isEmpty()) {
         this.statusBanner.show(1, "正在更新线路或入口测量", "现有读数保留至新结果返回。", true);
      } else {
         this.statusBanner.hide();
      }

      boolean noRoutes = status.routes.isEmpty();
      ViewFactory.setVisibleFlag(this.summaryRow, noRoutes);
      if (noRoutes) {
         String summary;
         // Summary priority: logged out first, then a chosen region with no routes, otherwise the
         // status's own message.
         if (!loggedIn) {
            summary = "登录后读取";
         } else if (!regionId.isEmpty()) {
            summary = "该地区暂不支持";
         } else {
            summary = status.getStatusMessage();
         }

         ViewFactory.setTextIfChanged(this.summaryText, summary);
         ViewFactory.setTextIfChanged(this.hintText, "");
         ViewFactory.setVisibleFlag(this.hintText, false);
      }

      boolean autoSelected = status.smart;
      // Rebuild the route rows only when something they show has changed
      if (status.routes.equals(this.lastRoutes)
         && status.selection.equals(this.lastRegion)
         && regionId.equals(this.lastSelectedId)
         && status.recommendedId.equals(this.lastRecommendedId)
         && busy == this.lastBusy
         && autoSelected == this.lastActive
         && status.code.equals(this.lastContinent)) {
         // Even without a rebuild, list visibility follows login and ActionRunnable kind 6 is
         // posted to the root's queue, as after a rebuild.
         ViewFactory.setVisibleFlag(this.routeList, loggedIn);
         this.root.post(new ActionRunnable(this, 6));
      } else {
         // lastBusy must be stored before any card is built, because buildRouteCard reads it to
         // decide whether to draw the selection ring.
         this.lastSelectedId = regionId;
         this.lastRecommendedId = status.recommendedId;
         this.lastRoutes = status.routes;
         this.lastRegion = status.selection;
         this.lastBusy = busy;
         this.lastActive = autoSelected;
         this.lastContinent = status.code;
         this.routeList.removeAllViews();
         this.routeViews.clear();
         String autoTitle;
         if (regionId.isEmpty()) {
            autoTitle = "智能匹配";
         } else {
            // Looks up a display name among the spinner items and falls back to the raw regionId
            // when the stream finds nothing.
            String regionName = (String) this.spinnerItems
               .stream()
               .filter(new NameMatchPredicate(status, 1))
               .map(new FieldExtractor(0))
               .findFirst()
               .orElse(regionId);
            autoTitle = regionName + " · 自动推荐";
         }

         // The automatic card has no tag and is kept out of routeViews, so reportVisibleRoutes
         // never reports it; it shows as selected when status.smart is true.
         LinearLayout autoCard = this.buildRouteCard(
            autoTitle,
            "CONTINENT_UNKNOWN".equals(status.code) ? "—" : "按游戏默认策略选路",
            autoSelected,
            false
         );
         // While busy, no card gets a click action, so no choice can be made in the middle of an
         // operation.
         if (!busy) {
            ActionTask autoAction = new ActionTask(this, status, 4);
            ViewFactory.makeClickable(autoCard, autoAction);
         }

         this.routeList.addView(autoCard);

         for (PlanRecord route : (List<PlanRecord>) status.routes) {
            this.routeList.addView(this.uiFactory.createDivider());
            String routeId = route.name;
            String notes = route.notes;
            boolean selected = routeId.equals(status.selection);
            String place = String.join(
               " · ", (CharSequence[]) Stream.<String>of(route.region, route.address).filter(new ItemFilter(2)).toArray(new ArrayFactory(0))
            );
            // cost is a fraction shown as a percent with one decimal, so 0.034 becomes 3.4%.
            // startDate and endDate are epoch milliseconds formatted in the device time zone, null
            // values show an unknown marker, and non-empty notes add a last line.
            String details = "入口＋骨干 "
               + VpnUtils.formatLatency(route.price)
               + " · 探测丢包 "
               + (
                  route.cost == null
                     ? "未知"
                     : String.format(Locale.ROOT, "%.1f%%", route.cost * 100.0)
               )
               + "\n入口观察 "
               + (
                  route.startDate == null
                     ? "时间未知"
                     : FormatUtils.TIME_FORMAT.format(Instant.ofEpochMilli(route.startDate).atZone(ZoneId.systemDefault()))
               )
               + " · 骨干观察 "
               + (
                  route.endDate == null
                     ? "时间未知"
                     : FormatUtils.TIME_FORMAT.format(Instant.ofEpochMilli(route.endDate).atZone(ZoneId.systemDefault()))
               )
               + (notes.isEmpty() ? "" : "\n入口采样失败：" + notes);
            String title = route.plan.name + (routeId.equals(status.recommendedId) ? " · 推荐" : "");
            // When region or address passed the filter, they become the first line of the details.
            if (!place.isEmpty()) {
               details = place + "\n" + details;
            }

            LinearLayout card = this.buildRouteCard(title, details, selected, busy && selected);
            // The tag carries the route id that reportVisibleRoutes reads back.
            card.setTag(routeId);
            this.routeViews.add(card);
            if (!busy) {
               ActionTask routeAction = new ActionTask(this, route, 5);
               ViewFactory.makeClickable(card, routeAction);
            }

            this.routeList.addView(card);
         }

         ViewFactory.setVisibleFlag(this.routeList, loggedIn);
         this.root.post(new ActionRunnable(this, 6));
      }
   }

   @Override
   public final void onDetach() {
      // Set first, so any reportVisibleRoutes call that runs later returns at once.
      this.destroyed = true;
      ViewTreeObserver observer = this.root.getViewTreeObserver();
      // ViewTreeObserver throws IllegalStateException when used after it is no longer alive, hence
      // the isAlive check.
      if (observer.isAlive()) {
         observer.removeOnScrollChangedListener(this.scrollListener);
         observer.removeOnGlobalLayoutListener(this.layoutListener);
      }

      // Clearing the tried set means the next visible report after the sheet reopens always counts
      // as a change.
      this.controller.preparationTriedRoutes = Collections.emptySet();
      // Measurement is cancelled only when no attempt is running; TunnelTask kind 4 is scheduled
      // either way.
      if (this.controller.activeAttempt.get() == null) {
         this.controller.cancelMeasurement();
      }

      this.controller.scheduler.execute(new TunnelTask(this.controller, 4));
   }

   /**
    * Builds one row: a single-line title that ellipsizes at the end, with an optional in-use
    * badge, a subtitle below it, and a circular selection marker at the end unless lastBusy is
    * set.
    */
   public final LinearLayout buildRouteCard(String title, String subtitle, boolean selected, boolean inUse) {
      ViewFactory factory = this.uiFactory;
      LinearLayout card = factory.createHorizontalLayout();
      card.setMinimumHeight(factory.dp(58.0F));
      card.setPadding(factory.dp(14.0F), factory.dp(8.0F), factory.dp(14.0F), factory.dp(8.0F));
      LinearLayout textColumn = factory.createVerticalLayout();
      LinearLayout titleRow = factory.createHorizontalLayout();
      TextView titleView = factory.createBoldText(title, 16.0F, -15526890);
      titleView.setSingleLine(true);
      titleView.setEllipsize(TextUtils.TruncateAt.END);
      titleRow.addView(titleView, new LinearLayout.LayoutParams(-2, -2, 0.0F));
      if (inUse) {
         LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
         badgeParams.setMarginStart(factory.dp(6.0F));
         titleRow.addView(
            factory.createTagText("使用中", -3739339, -15526890),
            badgeParams
         );
      }

      textColumn.addView(titleRow);
      factory.addWithTopMargin(textColumn, factory.createText(subtitle, 12.0F, -11184550), 4.0F);
      card.addView(textColumn, ViewFactory.weightParams());
      // This tests the field rather than a parameter, so every card in one rebuild makes the same
      // choice.
      if (!this.lastBusy) {
         // Selection ring: a thick stroke marks the selected row
         View indicator = new View(factory.context);
         GradientDrawable ring = new GradientDrawable();
         // Shape 1 is OVAL and fill colour 0 is fully transparent, so only the stroke is drawn on
         // the 22 dp circle.
         ring.setShape(1);
         ring.setColor(0);
         ring.setStroke(factory.dp(selected ? 7.0F : 1.5F), selected ? -15526890 : -11184550);
         indicator.setBackground(ring);
         int width = factory.dp(22.0F);
         int height = factory.dp(22.0F);
         LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(width, height);
         indicatorParams.setMarginStart(factory.dp(10.0F));
         card.addView(indicator, indicatorParams);
      }

      // The accessibility description joins the title, a selected marker when the row is selected,
      // and the subtitle.
      card.setContentDescription(title + (selected ? "，已选" : "") + "，" + subtitle);
      return card;
   }

   // Hands the ids of the route rows currently visible on screen to the controller
   public final void reportVisibleRoutes() {
      StatusSnapshot current = this.state;
      // Skips when the page is gone, no snapshot has arrived yet, an operation is busy, or the
      // sheet is not on screen.
      if (!this.destroyed && current != null && !ButtonState.isBusy(current) && this.root.isShown()) {
         RouteStatus status = current.routeStatus;
         // Of the loading states, only loading with an empty route list is skipped.
         if (!status.loading || !status.routes.isEmpty()) {
            ArrayList<String> visibleIds = new ArrayList<>();
            Rect bounds = new Rect();
            Iterator<View> iterator = this.routeViews.iterator();

            while (iterator.hasNext()) {
               View view = iterator.next();
               // A card counts if any part of it has a non-empty visible rectangle, so a row
               // partly scrolled into view is reported too.
               if (view.isShown() && view.isEnabled() && view.getGlobalVisibleRect(bounds) && bounds.width() > 0 && bounds.height() > 0) {
                  visibleIds.add((String) view.getTag());
               }
            }

            VpnSessionController target = this.controller;
            // Nothing is handed over while an attempt is active or a vpnService exists.
            if (target.activeAttempt.get() == null && target.vpnService == null) {
               // LinkedHashSet drops duplicate ids while keeping the top-to-bottom order of
               // routeViews.
               Set<String> visible = Collections.unmodifiableSet(new LinkedHashSet<>(visibleIds));
               // Only a changed set cancels route selection and schedules DispatchTask kind 4, so
               // repeated calls with the same visible rows do nothing.
               if (!visible.equals(target.preparationTriedRoutes)) {
                  target.preparationTriedRoutes = visible;
                  target.cancelRouteSelection();
                  target.scheduler.execute(new DispatchTask(target, visible, 4));
               }
            }
         }
      }
   }
}
