package net.jalsavo.baseapp;

import android.database.Cursor;
import android.os.Bundle;

import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

import u4.a0_2;

import y4.e1_2;
import y4.h_2;

import y6.o;

public final class AppHelpers implements a0_2.a_2, h_2.a_2, o.a_2 {
    public AppHelpers() {}

    /**
     * The view comes last and its frame is replaced as a whole.
     */
    public static void setViewFrame(float x, float y, float width, float height, UIView view) {
        view.setFrame(new Rect(x, y, width, height));
    }

    @Override public h_2 d(Bundle bundle) {
        e1_2.b_2.a_2 builder = new e1_2.b_2.a_2();
        e1_2.b_2 defaults = e1_2.b_2.s;
        // Each field falls back to the matching field of defaults when the bundle lacks its key. t
        // must be non-negative, while u may also be Long.MIN_VALUE.
        long t = bundle.getLong(e1_2.b_2.t, defaults.n);
        y6.a_2.b(t >= 0L);
        builder.a = t;
        long u = bundle.getLong(e1_2.b_2.u, defaults.o);
        y6.a_2.b(u == Long.MIN_VALUE || u >= 0L);
        builder.b = u;
        builder.c = bundle.getBoolean(e1_2.b_2.v, defaults.p);
        builder.d = bundle.getBoolean(e1_2.b_2.w, defaults.q);
        builder.e = bundle.getBoolean(e1_2.b_2.x, defaults.r);
        return new e1_2.c_2(builder);
    }

    @Override public Object apply(Object cursorAsObject) {
        final Cursor cursor = (Cursor)cursorAsObject;
        // Returns column 0 of the next row as a long, or null when no rows remain.
        return cursor.moveToNext() ? cursor.getLong(0) : null;
    }

    @Override public void a(Object context) {
        ((z4.b_2)context).t0();
    }

    public AppHelpers(z4.b_2.a_2 value, int index) {}
}
