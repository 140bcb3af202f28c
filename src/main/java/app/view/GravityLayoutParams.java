/*
 * Margin layout parameters with an added gravity value, read from XML layout attributes or set by
 * the copy and size constructors.
 */
package app.view;

import com.samsung.android.allshare.service.mediashare.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public abstract class GravityLayoutParams extends ViewGroup.MarginLayoutParams {

    public int gravity = 0;

    public GravityLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without a layout_gravity attribute the gravity is NO_GRAVITY, and the TypedArray is
        // recycled right after the read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBarLayout);
        gravity = a.getInt(R.styleable.ActionBarLayout_android_layout_gravity, Gravity.NO_GRAVITY);
        a.recycle();
    }

    public GravityLayoutParams(int width, int height) {
        super(width, height);
        // Construction from a size alone defaults to start, vertically centred.
        this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    public GravityLayoutParams(GravityLayoutParams source) {
        super((ViewGroup.MarginLayoutParams) source);
        this.gravity = source.gravity;
    }

    public GravityLayoutParams(ViewGroup.LayoutParams source) {
        // A plain LayoutParams source carries no gravity, so gravity keeps its initial 0.
        super(source);
    }
}
