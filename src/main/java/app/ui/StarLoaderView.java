package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;

/**
 * The status figure on the home tab: a four-pointed star inside a ring. IDLE draws it still and
 * grey, PREPARING adds the progress arc and an orbiting dot, ACTIVE fills the star and lets it
 * breathe. MainActivity starts a pulse (an expanding ring) and a flash on each startup phase
 * change; both only advance while the figure is not paused.
 */
public final class StarLoaderView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path star = new Path();
    public final RectF arcBounds = new RectF();
    // Kind 0 calls updateAnimationState when battery saver turns on or off.
    public final ChannelStateReceiver powerReceiver = new ChannelStateReceiver(this, 0);
    // Kind 5 invalidates, which draws the next frame.
    public final ActionRunnable frameTask = new ActionRunnable(this, 5);
    public VpnState mode = VpnState.IDLE;
    public double progress;
    public double shownProgress;
    /**
     * True while no frames run: detached, hidden, IDLE, battery saver or animations turned off
     * in the system settings.
     */
    public boolean paused = true;
    /**
     * pulses[0 .. pulseCount) hold the age of each live pulse, 0 when it starts and 1 when it is
     * gone. MainActivity appends to it directly.
     */
    public int pulseCount;
    public final double[] pulses = new double[4];
    public double flash;
    public double phase;
    public long lastFrameAt;
    public boolean receiverRegistered;

    public StarLoaderView(Context context) {
        super(context);
        // The status text next to the figure is what screen readers announce.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final void setMode(VpnState mode) {
        if (this.mode != mode) {
            this.mode = mode;
            updateAnimationState();
            invalidate();
        }
    }

    /**
     * Clamped to 0..1. While running the arc eases toward it; while paused it jumps there.
     */
    public final void setProgress(double progress) {
        double clamped = Math.max(0, Math.min(1, progress));
        if (clamped != this.progress) {
            this.progress = clamped;
            if (paused) shownProgress = clamped;
            invalidate();
        }
    }

    public final void updateAnimationState() {
        PowerManager power = getContext().getSystemService(PowerManager.class);
        boolean running = isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()
                && mode != VpnState.IDLE && (power == null || !power.isPowerSaveMode())
                && ValueAnimator.areAnimatorsEnabled();
        if (running == !paused) return;
        paused = !running;
        // A pause drops the pulses and the flash, so a resumed figure does not replay old ones.
        if (paused) {
            pulseCount = 0;
            flash = 0;
            shownProgress = progress;
            removeCallbacks(frameTask);
        }
        lastFrameAt = 0;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(powerReceiver, filter);
            }
            receiverRegistered = true;
        }
        updateAnimationState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (receiverRegistered) {
            getContext().unregisterReceiver(powerReceiver);
            receiverRegistered = false;
        }
        updateAnimationState();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }

    /**
     * Moves the animation on by the time since the last frame, at most 100 ms, so a long stall
     * does not jump.
     */
    public final void advance() {
        long now = SystemClock.uptimeMillis();
        double dt = lastFrameAt == 0 ? 0 : Math.min(0.1, (now - lastFrameAt) / 1000.0);
        lastFrameAt = now;
        phase = (phase + dt * (mode == VpnState.ACTIVE ? 0.5 : 1.0) * 2 * Math.PI) % (2 * Math.PI);
        shownProgress += (progress - shownProgress) * Math.min(1, dt * 4);
        flash = Math.max(0, flash - dt * 2.5);
        // Each pulse lives 1.2 s; finished ones are dropped and the rest keep their order.
        int kept = 0;
        for (int i = 0; i < pulseCount; i++) {
            double age = pulses[i] + dt / 1.2;
            if (age < 1) pulses[kept++] = age;
        }
        pulseCount = kept;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!paused) advance();
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) * 0.3f;
        if (radius <= 0) return;
        boolean active = mode == VpnState.ACTIVE;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(active ? 0x33C6F135 : 0x0F131416);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0x24131416);
        canvas.drawCircle(cx, cy, radius, paint);

        // Pulses grow from the ring outward and fade as they age.
        paint.setStrokeWidth(1.5f * density);
        for (int i = 0; i < pulseCount; i++) {
            paint.setColor(((int) ((1 - pulses[i]) * 0x99) << 24) | 0xF26B1D);
            canvas.drawCircle(cx, cy, radius * (1 + 0.6f * (float) pulses[i]), paint);
        }

        if (mode == VpnState.PREPARING) {
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setStrokeWidth(3 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFF131416);
            canvas.drawArc(arcBounds, -90, (float) (360 * shownProgress), false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF26B1D);
            canvas.drawCircle(cx + radius * (float) Math.sin(phase), cy - radius * (float) Math.cos(phase),
                    3.5f * density, paint);
        } else if (active) {
            // Three satellites circle slowly while accelerating.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF131416);
            for (int i = 0; i < 3; i++) {
                double angle = phase + i * 2 * Math.PI / 3;
                canvas.drawCircle(cx + radius * (float) Math.sin(angle), cy - radius * (float) Math.cos(angle),
                        2.5f * density, paint);
            }
        }

        // The star swells with the flash and, when active, breathes with the phase.
        float scale = 1 + 0.15f * (float) flash + (active && !paused ? 0.04f * (float) Math.sin(phase * 2) : 0);
        float outer = radius * 0.55f * scale;
        float inner = radius * 0.18f * scale;
        star.reset();
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            float length = i % 2 == 0 ? outer : inner;
            float x = cx + length * (float) Math.sin(angle);
            float y = cy - length * (float) Math.cos(angle);
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(active ? 0xFFC6F135 : mode == VpnState.PREPARING
                ? (flash > 0.5 ? 0xFFF26B1D : 0xFF131416) : 0xFF6B6B68);
        canvas.drawPath(star, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF131416);
        canvas.drawPath(star, paint);

        if (!paused) postOnAnimation(frameTask);
    }
}
