/*
 * Store view controller that drives compass views from the device's accelerometer and magnetic
 * field sensor. Sensor listening runs from viewWillAppear to viewDidDisappear; each reading is
 * copied, and once both kinds have arrived every new reading recomputes the azimuth. Views whose
 * "type" property is "compass" are collected as the catalog creates them and are cleared on
 * reload. Labels among them show the azimuth as formatted text, while other views are rotated by
 * an animation that starts from the previously applied angle.
 */
package net.jalsavo.baseapp;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SensorViewBaseController extends StoreViewBaseController implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagneticField;
    /**
     * Latest copies of the two readings; each stays null until its first event, and no update runs
     * while either is null.
     */
    private float[] mGravity;
    private float[] mGeoMagnetic;
    /**
     * Rotation applied by the last update, stored negated, and used as the starting angle of the
     * next rotation animation.
     */
    private float mLastAzimuth;
    /**
     * Filled by storeViewCreateViewForObject and emptied by reloadCatalogView.
     */
    private ArrayList<PapyrusObjectView> mCompassViews;

    public SensorViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public String getXmlName() {
        return (BaseKit.isTablet() ? "sensorview_controller_tablet" : "sensorview_controller_phone");
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("Default");
    }

    @Override
    public String getDefaultSubcatalog() {
        return null;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // "sensor" is the value of Context.SENSOR_SERVICE.
        mSensorManager = (SensorManager)BaseKit.getSystemService("sensor");
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mCompassViews = new ArrayList<PapyrusObjectView>();
        mGravity = null;
        mGeoMagnetic = null;
        mLastAzimuth = 0.0f;
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // Both sensors report to this listener at the SENSOR_DELAY_UI rate; the single
        // unregisterListener(this) in viewDidDisappear removes both.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void release() {
        super.release();
    }

    //----------------------------------------------------------------------
    // StoreViewBaseController Overrides
    //

    @Override
    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper) {
        PapyrusObjectView view = sbmlView.createViewForStockObject(object, storeView, helper);
        if (view != null) {
            // Only compass views are tracked; any created view is returned either way.
            if (view.valueForProperty("type").equals("compass"))
                mCompassViews.add(view);
            return view;
        }
        return null;
    }

    @Override
    public void reloadCatalogView() {
        // Cleared before the reload so views from the old catalog are dropped and the recreated
        // ones are added again.
        mCompassViews.clear();
        super.reloadCatalogView();
    }

    //----------------------------------------------------------------------
    // SensorEventListener Protocols
    //

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        switch (sensorType) {
        case Sensor.TYPE_ACCELEROMETER:
            // Copied because the system may reuse the event and its values array after this call
            // returns.
            mGravity = event.values.clone();
            if (mGeoMagnetic != null)
                updateCompassViews();
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            mGeoMagnetic = event.values.clone();
            if (mGravity != null)
                updateCompassViews();
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    //----------------------------------------------------------------------

    public void updateCompassViews() {
        // A 16-element array gives getRotationMatrix a 4x4 matrix; getOrientation then puts the
        // azimuth in values[0] as radians from -π to π.
        float[] r = new float[16];
        float[] values = new float[3];
        
        SensorManager.getRotationMatrix(r, null, mGravity, mGeoMagnetic);
        SensorManager.getOrientation(r, values);

        float azimuth = BKGeometry.radiansToDegrees(values[0]);
        // Shifts into 0 to 360. Example: -90° becomes 270 % 360 = 270, while 45° stays 45.
        azimuth = (azimuth + 360) % 360;
        for (PapyrusObjectView view : mCompassViews) {
            if (view instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)view;
                // Each label may give its own format; the default "%.1f" shows 270 as "270.0".
                String value = label.valueForProperty("format", "%.1f");
                label.setText(String.format(value, azimuth));
            }
            else {
                rotateCompassView(view, azimuth);
            }
        }
        // Stored negated to match the toDegrees of rotateCompassView, so the next animation starts
        // where this one ends.
        mLastAzimuth = -azimuth;
    }

    public void rotateCompassView(PapyrusObjectView view, float azimuth) {
        float toDegrees = -azimuth;
        // Rotates about the view's centre from the last angle to the negated azimuth over 250 ms,
        // and fillAfter keeps the final rotation. Example: a last azimuth of 270 and a new one of
        // 10 animate from -270 to -10 degrees.
        Animation animation = new RotateAnimation(mLastAzimuth, toDegrees, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(250);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

}
