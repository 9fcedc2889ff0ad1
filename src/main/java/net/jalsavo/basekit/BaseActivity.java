/*
 * Base FragmentActivity that, on API 28 and later, passes its window's layout attributes to
 * DisplayCutoutHelper during onCreate; subclasses get this by calling super.onCreate.
 */
package net.jalsavo.basekit;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutHelper.setShortEdgeCutoutMode(getWindow().getAttributes());
        }
    }
}
