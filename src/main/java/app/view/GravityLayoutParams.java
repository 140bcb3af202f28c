package app.view;

import app.resources.j_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public abstract class GravityLayoutParams extends ViewGroup.MarginLayoutParams {

    public int gravity = 0;

    public GravityLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled array is recycled right after the read and must not be used afterwards. An
        // unset attribute yields NO_GRAVITY.
        TypedArray a = context.obtainStyledAttributes(attrs, j_2.s);
        gravity = a.getInt(j_2.t, Gravity.NO_GRAVITY);
        a.recycle();
    }

    public GravityLayoutParams(int width, int height) {
        super(width, height);
        // Params built in code default to start and vertically centered, unlike the XML default.
        this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    public GravityLayoutParams(GravityLayoutParams source) {
        // The cast selects the MarginLayoutParams copy constructor so margins are copied too.
        super((ViewGroup.MarginLayoutParams) source);
        this.gravity = source.gravity;
    }

    public GravityLayoutParams(ViewGroup.LayoutParams source) {
        // A generic source leaves gravity at 0, which is NO_GRAVITY.
        super(source);
    }
}
