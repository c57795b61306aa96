/*
 * Builds a modal bottom-sheet overlay: a full-screen FrameLayout holding a dimming scrim and,
 * pinned to the bottom, a panel with rounded top corners whose only child is a ScrollView. The
 * container starts hidden. dismiss() detaches the SheetHost held in current, restores
 * accessibility on the parent layout, empties the scroll view, hides the overlay and runs the
 * dismiss callback. createHeader is a static helper that gives sheets a title row, an optional
 * action and a close button.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lanroren.android.MainActionRunnable;
import com.lanroren.android.MainActivity;
import com.lanroren.android.R;

import java.util.LinkedHashSet;
import java.util.Optional;

public final class BottomSheet {
	/**
	 * View fields are declared as Object and cast at each use; the view-building constructor
	 * stores a FrameLayout, ScrollView, LinearLayout, View and MainActionRunnable in them.
	 */
	public final Object container;
	public final Object scrollView;
	public final Object parent;
	public final Object scrim;
	public final Object onDismiss;
	public final Object helper;
	public Object sheet;
	/**
	 * The SheetHost on display; null means nothing is shown, and then dismiss() returns early
	 * without running onDismiss.
	 */
	public Object current;

	
	public BottomSheet(ViewFactory factory, LinearLayout parent, MainActionRunnable onDismiss) {
		this.helper = factory;
		this.parent = parent;
		this.onDismiss = onDismiss;
		this.container = new FrameLayout(factory.context);
		// Hidden from the start; the sheet appears only once the container's visible flag is set
		// again.
		ViewFactory.setVisibleFlag((View)container, false);
		// The scrim fills the container, its clicks go to a DispatchClickListener with code 1 on
		// this sheet, and screen readers skip it.
		scrim = new View(factory.context);
		((View)scrim).setBackgroundColor(0x80131416);
		((View)scrim).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		((View)scrim).setOnClickListener(new DispatchClickListener(this, 1));
		((ViewGroup)container).addView((View)scrim,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The panel is made clickable below, so taps on it are consumed there instead of reaching
		// the scrim underneath.
		sheet = factory.createVerticalLayout();
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xffe9e7e1);
		// The radii array holds x/y pairs for top-left, top-right, bottom-right and bottom-left,
		// so the first four values round the top corners by 20dp and the last four leave the
		// bottom square.
		float corner = factory.dp(20);
		float flat = factory.dp(0);
		background.setCornerRadii(new float[]{corner, corner, corner, corner,
											   flat, flat, flat, flat});
		((LinearLayout)sheet).setBackground(background);
		((LinearLayout)sheet).setClickable(true);
		scrollView = new ScrollView(factory.context);
		((ScrollView)scrollView).setFillViewport(false);
		((LinearLayout)sheet).addView((View)scrollView,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Bottom gravity with wrap_content height keeps short content against the bottom edge, and
		// the 56dp top margin stops tall content from covering the top of the screen.
		FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
		sheetParams.topMargin = factory.dp(56);
		((ViewGroup)container).addView(((LinearLayout)sheet), sheetParams);
	}

	public BottomSheet(){
		this.container = new LinkedHashSet<>();
		this.helper = new LinkedHashSet<>();
		this.parent = new LinkedHashSet<>();
		this.scrim = new LinkedHashSet<>();
		this.onDismiss = new LinkedHashSet<>();
		this.scrollView = Optional.empty();
		this.current = Optional.empty();
	}
	
	public void dismiss() {
		SheetHost sheet = (SheetHost) current;
		if (sheet == null){
			return;
		}
		// onDetach runs before current is cleared and the scroll view emptied, so the host still
		// has its views attached when notified.
		sheet.onDetach();
		current = null;
		((View)parent).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		((ScrollView)scrollView).removeAllViews();
		ViewFactory.setVisibleFlag(((FrameLayout)container), false);
		((MainActionRunnable)onDismiss).run();
		}
	
	/**
	 * The title takes the leftover width through weight params, the optional action sits before
	 * the close button, and the close button runs ActivityTask code 2 with a content description
	 * for accessibility.
	 */
	public static LinearLayout createHeader(ViewFactory ui, MainActivity activity, String title, Button action) {
		LinearLayout header = ui.createHorizontalLayout();
		header.setPadding(ui.dp(18), ui.dp(10), ui.dp(6),
				ui.dp(4));
		header.addView(ui.createBoldText(title, 20, 0xff131416),
				ViewFactory.weightParams());	
		if (action != null) {
			header.addView(action);
		}		
		header.addView(ui.createIconButton(R.drawable.ic_close, 0xff131416, new ActivityTask(activity, 2), "关闭"));
		return header;
	}
}
