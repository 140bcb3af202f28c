/*
 * Draws, sizes, tints and tracks state by delegating each call to a wrapped drawable. It also acts
 * as that drawable's Callback, so invalidate and schedule requests from the inner drawable are
 * re-issued on the wrapper and reach whatever callback the wrapper itself has. setWrappedDrawable
 * moves that callback from the old drawable to the new one. Most methods use wrapped without a
 * null check, so a drawable must be set before they are called.
 */
package wrappers;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

// Drawable that forwards its calls to a wrapped drawable.
public abstract class DrawableWrapper extends Drawable implements Drawable.Callback {

    /**
     * Assigning this public field directly skips the callback rewiring that setWrappedDrawable
     * performs.
     */
    public Drawable wrapped;

    public DrawableWrapper(Drawable drawable) {
        // Going through the setter attaches this wrapper as the callback; a null drawable is
        // accepted here.
        setWrappedDrawable(drawable);
    }

    public Drawable getWrappedDrawable() {
        return wrapped;
    }

    public void setWrappedDrawable(Drawable drawable) {
        // The old drawable is detached first so it can no longer trigger redraws or scheduling on
        // this wrapper; passing null just clears it.
        if (wrapped != null) {
            wrapped.setCallback(null);
        }

        wrapped = drawable;

        if (wrapped != null) {
            wrapped.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        wrapped.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return wrapped.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return wrapped.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrapped.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return wrapped.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return wrapped.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return wrapped.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return wrapped.getPadding(padding);
    }

    @Override
    public int[] getState() {
        return wrapped.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return wrapped.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // The argument is ignored, and the wrapper invalidates itself, so its host redraws the
        // wrapper rather than the inner drawable.
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return wrapped.isAutoMirrored();
    }

    @Override
    public boolean isStateful() {
        return wrapped.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        wrapped.jumpToCurrentState();
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // The inner drawable receives the same bounds, so it always draws over exactly the
        // wrapper's area.
        wrapped.setBounds(bounds);
    }

    @Override
    public boolean onLevelChange(int level) {
        // The inner drawable's result is returned, which Drawable.setLevel passes back to report
        // whether the level change altered anything.
        return wrapped.setLevel(level);
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        // The request is re-issued with the wrapper as the scheduling target, through the
        // wrapper's own callback.
        scheduleSelf(runnable, when);
    }

    @Override
    public void setAlpha(int alpha) {
        wrapped.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        wrapped.setAutoMirrored(mirrored);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        wrapped.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        wrapped.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        wrapped.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        wrapped.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y) {
        wrapped.setHotspot(x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        wrapped.setHotspotBounds(left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] stateSet) {
        // The state is held only by the wrapped drawable; getState reads it back from there, so
        // the two always agree.
        return wrapped.setState(stateSet);
    }

    @Override
    public void setTint(int tintColor) {
        wrapped.setTint(tintColor);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        wrapped.setTintList(tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        wrapped.setTintMode(tintMode);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Because || short-circuits, the wrapped drawable is updated only when the wrapper's own
        // visibility did not change. For example, a hidden wrapper given setVisible(true, false)
        // gets true from super and never calls wrapped.setVisible.
        return super.setVisible(visible, restart) || wrapped.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable what) {
        // Unscheduling is re-issued on the wrapper as well, matching scheduleDrawable, so the
        // runnable is removed from the same target it was posted to.
        unscheduleSelf(what);
    }
}
