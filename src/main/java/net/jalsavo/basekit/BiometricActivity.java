/*
 * Shows a fragment-capable screen whose whole content is the biometric_activity layout.
 */
package net.jalsavo.basekit;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class BiometricActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first so saved fragment state is restored before the layout is
        // set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biometric_activity);
    }
}
