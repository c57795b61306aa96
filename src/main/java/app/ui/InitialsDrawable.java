/*
 * Placeholder drawable: a rounded rectangle with the first character of a name centred in bold.
 * onBoundsChange stores the bounds and sizes the text from their height, and draw paints from that
 * state. name is kept so callers can tell which text built it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class InitialsDrawable extends Drawable {
	public final Paint backgroundPaint;
	public final RectF bounds;
	public final String initial;
	public final String name;
	public final float radius;
	public final Paint textPaint;

	public InitialsDrawable(String text, float density) {
		// Flag 1 turns on anti-aliasing.
		this.backgroundPaint = new Paint(1);
		this.textPaint = new Paint(1);
		this.bounds = new RectF();
		this.name = text;
		// offsetByCodePoints takes one whole code point, so a leading surrogate pair is not split;
		// null or empty text shows ?.
		this.initial = (text == null || text.isEmpty())
			? "?"
			: text.substring(0, text.offsetByCodePoints(0, 1));
		// Corner radius of 10 dp in pixels.
		this.radius = density * 10.0f;
		this.backgroundPaint.setColor(-2698294);
		this.textPaint.setColor(-15526890);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override // android.graphics.drawable.Drawable
	public final void draw(Canvas canvas) {
		RectF rectF = this.bounds;
		canvas.drawRoundRect(this.bounds, this.radius, this.radius, this.backgroundPaint);
		float centerX = rectF.centerX();
		// ascent is negative, so subtracting the mean of ascent and descent centres the glyphs
		// vertically. With ascent -30 and descent 8, the baseline sits 11 px below centre.
		float baselineY = rectF.centerY() - ((this.textPaint.descent() + this.textPaint.ascent()) / 2.0f);
		canvas.drawText(this.initial, centerX, baselineY, this.textPaint);
	}

	@Override // android.graphics.drawable.Drawable
	public final int getOpacity() {
		// -3 is PixelFormat.TRANSLUCENT, since the rounded corners leave transparent pixels.
		return -3;
	}

	@Override // android.graphics.drawable.Drawable
	public final void onBoundsChange(Rect rect) {
		this.bounds.set(rect);
		// Example: a bound 48 px tall gives 20.16 px text.
		this.textPaint.setTextSize(rect.height() * 0.42f);
	}

	@Override // android.graphics.drawable.Drawable
	public final void setAlpha(int i) {
		this.backgroundPaint.setAlpha(i);
		this.textPaint.setAlpha(i);
	}

	@Override // android.graphics.drawable.Drawable
	public final void setColorFilter(ColorFilter colorFilter) {
		this.backgroundPaint.setColorFilter(colorFilter);
		this.textPaint.setColorFilter(colorFilter);
	}
}
