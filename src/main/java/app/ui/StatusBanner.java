/*
 * Builds a banner row with title, message and detail texts, a retry button and a close button, and
 * shows or hides it on request. show picks the background and title colours from the status value,
 * while the retry and close buttons are set separately through showRetry and setCloseAction and
 * keep their state across show and hide. The whole banner, the retry button and the close button
 * all start hidden.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanroren.android.HashUtil;
import com.lanroren.android.R;

public final class StatusBanner
{
	// ===============================================================================
	// FIELDS
	// ===============================================================================
	
	public final LinearLayout root;
	public final ViewFactory ui;
	public final TextView titleView;
	public final TextView messageView;
	public final TextView detailView;
	public final Button retryButton;
	public final ImageButton closeButton;
	/**
	 * These are read when a button is pressed, so replacing them needs no new listener.
	 */
	public Runnable retryAction;
	public Runnable closeAction;
	
	// ===============================================================================
	// CONSTRUCTOR
	// ===============================================================================
	
	public StatusBanner(ViewFactory ui)
	{
		this.ui = ui;
		this.root = ui.createHorizontalLayout();
		root.setGravity(android.view.Gravity.TOP);
		root.setPadding(ui.dp(14), ui.dp(10), ui.dp(4), ui.dp(10));
		
		LinearLayout content = ui.createVerticalLayout();
		this.titleView = ui.createBoldText("", 14f, 0xFF131416);
		content.addView(titleView);
		
		this.messageView = ui.createText("", 13f, 0xFF131416);
		ui.addWithTopMargin(content, messageView, 2.0f);
		
		this.detailView = ui.createMonoText("", 11f, 0xFF55565A);
		ui.addWithTopMargin(content, detailView, 2.0f);
		
		// The retry button stays hidden until showRetry gives it an action.
		Button rBtn = ui.createTextButton("", 0xFF131416, new StatusActionRunnable(this, 0));
		this.retryButton = rBtn;
		rBtn.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ui.addWithTopMargin(content, rBtn, 0.0f);
		ViewFactory.setVisibleFlag(rBtn, false);
		
		root.addView(content, ViewFactory.weightParams());
		
		ImageButton closeBtn = ui.createIconButton(
			R.drawable.ic_close, 0xFF55565A, new StatusActionRunnable(this, 1), "关闭");
		ViewFactory.setVisibleFlag(closeBtn, false);
		this.closeButton = closeBtn;
		root.addView(closeBtn, new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));
		
		// The banner stays hidden until show is called.
		ViewFactory.setVisibleFlag(root, false);
	}
	
	// ===============================================================================
	// METHODS
	// ===============================================================================
	
	// === PUBLIC ===
	
	public final void showRetry(String text, Runnable action)
	{
		// A null action hides the button and leaves its old text in place.
		this.retryAction = action;
		
		boolean hasAction = (action != null);
		Button btn = retryButton;
		ViewFactory.setVisibleFlag(btn, hasAction);
		
		if (action != null)
		{
			ViewFactory.setTextIfChanged(btn, text);
		}
	}
	
	public final void hide()
	{
		// Only the container is hidden. Texts, colours and actions remain for the next show.
		ViewFactory.setVisibleFlag(root, false);
	}
	
	public final void setCloseAction(Runnable action)
	{
		this.closeAction = action;
		boolean hasAction = (action != null);
		// The close button is visible exactly when a close action is set.
		ViewFactory.setVisibleFlag(closeButton, hasAction);
	}
	
	/**
	 * 显示状态横幅
	 *
	 * @param status  状态类型，按其序号选择配色
	 * @param title   标题
	 * @param detail  消息内容
	 * @param rounded 是否使用圆角背景
	 */
	public final void show(int status, CharSequence title, CharSequence detail, boolean rounded)
	{
		// 1. 确定颜色资源
		var bg = switch (HashUtil.decrementChecked(status))
		{
			// The value HashUtil.decrementChecked returns for status picks one of three background
			// colours, and the next switch uses that same value to pick the title colour.
			case 0 -> 0xFFF5F3ED;
			case 1 -> 0xFFF6E3D3;
			case 2 -> 0xFFF6DEDA;
			// Any result outside 0 to 2 throws instead of falling back to a default colour.
			default -> throw new IncompatibleClassChangeError();
		};
		
		var textColor = switch (HashUtil.decrementChecked(status))
		{
			case 0 -> 0xFF131416;
			case 1 -> 0xFFA8420A;
			case 2 -> 0xFFB3261E;
			default -> throw new IncompatibleClassChangeError();
		};
		
		// 2. 设置背景
		float radius = rounded ? 12.0f : 0.0f;
		// A new background drawable is built on every call with a 12 or 0 radius, so a rounded
		// banner can later be shown square.
		GradientDrawable background = ui.createRoundedBackground(bg, radius);
		LinearLayout container = this.root;
		container.setBackground(background);
		
		// 3. 设置文本
		TextView tv1 = titleView;
		tv1.setTextColor(textColor);
		ViewFactory.setTextIfChanged(tv1, title);
		
		TextView tv2 = messageView;
		ViewFactory.setTextIfChanged(tv2, detail);
		
		TextView tv3 = detailView;
		// The detail line is cleared and hidden on every show, so earlier detail text never
		// carries over.
		ViewFactory.setTextIfChanged(tv3, "");
		
		// 4. 控制可见性
		ViewFactory.setVisibleFlag(tv1, title != null && title.length() > 0);
		ViewFactory.setVisibleFlag(tv2, detail != null && detail.length() > 0);
		ViewFactory.setVisibleFlag(tv3, false);
		// The retry button's state is not changed here, so an action set once with showRetry stays
		// visible across later shows.
		ViewFactory.setVisibleFlag(container, true);
	}
}
