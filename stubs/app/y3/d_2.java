/*
 * Stand-in for the PDF view library's view, named y3.d_2 in this build (the library is neither
 * identifiable from its one use nor served). BKPdfPageView only adds it as a child; it draws
 * nothing.
 */
package y3;

import android.content.Context;
import android.view.View;

public class d_2 extends View {

    public d_2(Context context) {
        super(context);
    }
}
