/*
 * Builds the app's views in code with one shared look: sizes in dp, fixed colors, rounded
 * GradientDrawable backgrounds and ripple feedback. It keeps the activity as its context and reads
 * the screen density once at construction, and every dp call converts with that density. The
 * builders stack: createText sets size, color and spacing, and the bold, medium, mono and tag
 * variants change only the typeface or background. Click handling is wrapped in
 * RunnableClickListener, with a kind chosen per builder.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanroren.android.HashUtil;
import com.lanroren.android.MainActivity;

public final class ViewFactory {
    /**
     * A state list uses its first matching entry, so the enabled state must come first, and the
     * empty set, which matches anything, comes last as the disabled fallback.
     */
    public static final int[][] ENABLED_STATES = new int[][] {new int[] {android.R.attr.state_enabled}, new int[0]};

    public final MainActivity context;
    public final float density;
    /**
     * Created once per factory and shared by every medium text view it builds.
     */
    public final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public ViewFactory(MainActivity activity) {
        this.context = activity;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    public static void makeClickable(View target, Runnable action) {
        target.setClickable(true);
        target.setFocusable(true);
        Drawable background = target.getBackground();
        // A ripple with neither content nor mask is unbounded, so a white mask is added only when
        // there is no existing background to bound it.
        ColorDrawable mask = target.getBackground() == null ? new ColorDrawable(Color.WHITE) : null;
        target.setBackground(new RippleDrawable(ColorStateList.valueOf(521344022), background, mask));
        target.setOnClickListener(new RunnableClickListener(action, 3));
    }

    public static LinearLayout.LayoutParams weightParams() {
        // Width 0 with weight 1 lets the view take the row's leftover width; height is
        // WRAP_CONTENT.
        return new LinearLayout.LayoutParams(0, -2, 1.0f);
    }

    public static void setTextIfChanged(TextView view, CharSequence value) {
        // Skips setText when the text is unchanged, so repeated redraws with the same value do not
        // reset the view.
        if (!TextUtils.equals(view.getText(), value)) {
            view.setText(value);
        }
    }

    public static void setVisibleFlag(View target, boolean visible) {
        // GONE also removes the view from layout, so a hidden banner takes no space.
        int targetVisibility = visible ? View.VISIBLE : View.GONE;
        if (target.getVisibility() != targetVisibility) {
            target.setVisibility(targetVisibility);
        }
    }

    public final void addWithTopMargin(LinearLayout layout, View child, float gapDp) {
        ViewGroup.LayoutParams existing = child.getLayoutParams();
        // Existing LinearLayout params are changed in place and keep their size; the action
        // button, for example, keeps its 56dp height and only gains a top margin. Other views get
        // MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams params = existing instanceof LinearLayout.LayoutParams
            ? (LinearLayout.LayoutParams) existing
            : new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(gapDp);
        layout.addView(child, params);
    }

    public final Button createActionButton(int variant, int heightDp, Runnable action, String label) {
        Button button = new Button(context);
        // Removing the state animator and zeroing the minimums drops the platform button's
        // elevation and default size, so the layout height passed in governs.
        button.setStateListAnimator(null);
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // Example: a 56dp button gets 17sp text, and a 48dp one gets 15sp.
        button.setTextSize(heightDp >= 52 ? 17 : 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(label);
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(heightDp)));
        button.setOnClickListener(new RunnableClickListener(action, 2));
        styleButton(button, variant);
        return button;
    }

    public final LinearLayout createCard(float paddingDp) {
        LinearLayout card = createVerticalLayout();
        // Same fill and radius as the options box in AppSelectCard, so cards and that box match.
        card.setBackground(createRoundedBackground(-658451, 12));
        card.setPadding(dp(16), dp(paddingDp), dp(16), dp(paddingDp));
        return card;
    }

    public final LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final View createSpacer() {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(9), dp(9)));
        return view;
    }

    public final int dp(float value) {
        // Rounds to the nearest pixel: at density 2.75, 16dp becomes 44px and 1.5dp becomes 4px,
        // since 4.125 rounds down.
        return Math.round(value * density);
    }

    public final LinearLayout createTitledBlock(TextView title, TextView subtitle) {
        LinearLayout layout = createVerticalLayout();
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(20), dp(28), dp(20), dp(20));
        title.setGravity(Gravity.CENTER);
        subtitle.setGravity(Gravity.CENTER);
        layout.addView(title);
        addWithTopMargin(layout, subtitle, 6);
        return layout;
    }

    public final ImageView createIcon(int resId, int color, int sizeDp) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(resId);
        icon.setImageTintList(ColorStateList.valueOf(color));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return icon;
    }

    public final View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(605230102);
        // Math.max keeps the divider at least one pixel tall when a density below 0.5 would round
        // dp(1) to 0.
        divider.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));
        return divider;
    }

    public final ImageButton createIconButton(int resId, int color, Runnable action, String description) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(resId);
        button.setImageTintList(ColorStateList.valueOf(color));
        button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        // The white rounded mask only bounds the ripple to 10dp corners; with no content drawable
        // the button shows no fill at rest.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(521344022), null, createRoundedBackground(Color.WHITE, 10)));
        button.setOnClickListener(new RunnableClickListener(action, 1));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return button;
    }

    public final void applyStateBackground(View view, int noticeType, boolean destructive) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        int idleStroke = destructive ? -4935257 : -11184550;
        // Only results 0 to 2 set a color and stroke; any other result leaves a bare oval with
        // neither.
        switch (HashUtil.decrementChecked(noticeType)) {
            case 0:
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(dp(1.5f), idleStroke);
                break;
            case 1:
                bg.setColor(-3739339);
                // The destructive filled state gets a thicker stroke in the fill color; otherwise
                // the stroke is 1dp in another color.
                bg.setStroke(dp(destructive ? 1.5f : 1), destructive ? -3739339 : -15526890);
                break;
            case 2:
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(dp(2.5f), -890083);
                break;
        }
        view.setBackground(bg);
    }

    public final Button createTextButton(String label, int color, Runnable action) {
        ViewFactory factory = this;
        Button button = new Button(factory.context);
        button.setStateListAnimator(null);
        button.setAllCaps(false);
        button.setMinHeight(0);
        // Keeps a 44dp minimum touch size while the text stays at 13sp.
        button.setMinimumHeight(factory.dp(44));
        button.setMinWidth(0);
        button.setMinimumWidth(factory.dp(44));
        button.setPadding(factory.dp(4), 0, factory.dp(4), 0);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(label);
        button.getPaint().setUnderlineText(true);
        // The second color applies whenever the button is disabled.
        button.setTextColor(new ColorStateList(ENABLED_STATES, new int[] {color, -9737368}));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(521344022), null, factory.createRoundedBackground(Color.WHITE, 8)));
        button.setOnClickListener(new RunnableClickListener(action, 0));
        return button;
    }

    public final TextView createMediumText(String value, float sizeSp, int color) {
        TextView view = createText(value, sizeSp, color);
        view.setTypeface(mediumTypeface);
        return view;
    }

    public final TextView createMonoText(String value, float sizeSp, int color) {
        TextView view = createText(value, sizeSp, color);
        view.setTypeface(Typeface.MONOSPACE);
        return view;
    }

    public final GradientDrawable createRoundedBackground(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public final LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public final LinearLayout createLabeledRow(String label, Button trailingButton) {
        LinearLayout row = createHorizontalLayout();
        row.addView(createBoldText(label, 13, -15526890), weightParams());
        // A null button gives a row holding only the bold label stretched across it.
        if (trailingButton != null) {
            row.addView(trailingButton);
        }
        return row;
    }

    public final TextView createBoldText(String value, float sizeSp, int color) {
        TextView view = createText(value, sizeSp, color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public final TextView createTagText(String value, int background, int foreground) {
        TextView view = createMediumText(value, 11, foreground);
        view.setBackground(createRoundedBackground(background, 5));
        view.setPadding(dp(6), dp(2), dp(6), dp(3));
        view.setSingleLine(true);
        return view;
    }

    public final TextView createText(CharSequence value, float sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // Extra line spacing grows with text size but is at least 2dp: 13sp gives about 4.16dp,
        // and 5sp gives 2dp.
        view.setLineSpacing(dp(Math.max(2, sizeSp * 0.32f)), 1.0f);
        return view;
    }

    public final void styleButton(Button button, int variant) {
        int background;
        // Results outside 0 to 3 throw IncompatibleClassChangeError, so an unsupported variant
        // fails as soon as the button is styled.
        switch (HashUtil.decrementChecked(variant)) {
            case 0:
                background = -890083;
                break;
            case 1:
                background = -15526890;
                break;
            case 2:
                background = 0;
                break;
            case 3:
                background = -14276821;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        // Variants 1 and 3 share one text color and all others use another; every variant uses the
        // same disabled text color.
        int foreground = variant == 1 || variant == 3 ? -15526890 : -790555;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(12));
        // Variant 3 is an outlined button: transparent fill when disabled, plus a stroke
        shape.setColor(new ColorStateList(ENABLED_STATES, new int[] {background, variant == 3 ? 0 : -2106156}));
        if (variant == 3) {
            shape.setStroke(
                dp(1.5f),
                new ColorStateList(ENABLED_STATES, new int[] {-15526890, -9737368})
            );
        }
        // Variants 2 and 4 use a different ripple color from the rest.
        ColorStateList ripple = ColorStateList.valueOf(variant != 2 && variant != 4 ? 521344022 : 871624677);
        button.setBackground(new RippleDrawable(ripple, shape, createRoundedBackground(Color.WHITE, 12)));
        button.setTextColor(new ColorStateList(ENABLED_STATES, new int[] {foreground, -9737368}));
    }
}
