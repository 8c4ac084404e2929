/*
 * Turns on one device orientation listener when the application starts, keeps its latest reading,
 * and forwards every reading to the callbacks registered by screens. The stored value is -1 until
 * the first reading arrives.
 */
package welvenor.filter.camera;

import android.content.Context;
import android.view.OrientationEventListener;

import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;

public class CameraApplication extends MultiDexApplication {
    private DeviceOrientationListener orientationListener;
    private long mLastOrientationTime = 0;
    /**
     * Callbacks are kept in a raw list and cast back to OrientationCallback during dispatch.
     */
    private ArrayList listeners = new ArrayList();
    private int orientation = -1;

    public interface OrientationCallback {
        void onOrientation(int orientation);
    }

    public void removeOrientationListener(OrientationCallback callback) {
        listeners.remove(callback);
    }

    public int getOrientation() {
        return orientation;
    }

    public void addOrientationListener(OrientationCallback callback) {
        listeners.add(callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        orientationListener = new DeviceOrientationListener(getApplicationContext());
        orientationListener.enable();
    }

    public class DeviceOrientationListener extends OrientationEventListener {
        public DeviceOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The reading is stored before dispatch, so getOrientation already returns it inside
            // the callbacks.
            CameraApplication.this.orientation = orientation;

            for(Object o : listeners) {
                try {
                    OrientationCallback callback = (OrientationCallback) o;
                    callback.onOrientation(orientation);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }



}
