/*
 * Watches the accelerometer and reports sudden drops along the x axis to a single listener at two
 * thresholds. open records the current time as the last-sent time for both levels and registers
 * for accelerometer samples at UI rate. onSensorChanged compares each sample with the previous one
 * and calls sensorAccelerometerLevelLow or sensorAccelerometerLevelHigh when the floored drop
 * exceeds the matching limit, allowing each level at most one call per two seconds. close
 * unregisters the listener and drops it, while getIntent only builds an Intent that carries a
 * level.
 */
package com.dalvato.service.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class SensorAccelerometerManager implements SensorEventListener
{
    private static final String TAG = "SensorAccelerometerManager - ";

    public static final int ACCELERATION_LEVEL_LOW = 0;
    public static final int ACCELERATION_LEVEL_HIGH = 1;

    public static final String INTENT_EXTRA_LEVEL = "Level";

    public static final String ACTION_ACCELEROMETER_LEVEL = "com.dalvato.on.sensoraccelerometer.level";

    private SensorAccelerometerEventListener mSensorAccelerometerEventListener = null;
    private SensorManager mSensorManager = null;

    private final Context mContext;

    // TODO
    // determine the limit values
    private final static double ACCELERATION_LOW_LIMIT = 1.1;
    private final static double ACCELERATION_HIGH_LIMIT = 2.5;

    /**
     * Thresholds for the floored x drop; the setters accept only whole positive values.
     */
    private double miLowLimit = ACCELERATION_LOW_LIMIT;
    private double miHighLimit = ACCELERATION_HIGH_LIMIT;

    // to divide multies event
    // minimum time from last notification
    private final static int EVENT_DELAY = 2 * 1000;
    /**
     * Minimum milliseconds between two calls of the same level; low and high are timed separately.
     */
    private int miEventLowDelay = EVENT_DELAY;
    private int miEventHighDelay = EVENT_DELAY;

    /**
     * Previous sample; only x is used in the comparison.
     */
    private float mxValue = 0;
    private float myValue = 0;
    private float mzValue = 0;

    /**
     * Wall-clock time of the last call for each level; open also sets it, so nothing fires in the
     * first two seconds after opening.
     */
    private long mEventLowSentTime = 0;
    private long mEventHighSentTime = 0;

    public SensorAccelerometerManager(Context a_Context)
    {
        if (AppConfig.VERBOSE)
        {
            Log.d("APPBKP_SRV", TAG
                    + "constructor");
        }

        mContext = a_Context;
    }

    public void open()
    {
        if (AppConfig.DEBUG)
        {
            Log.d("APPBKP_SRV", TAG
                    + "open");
        }

        // no previous event
        mEventLowSentTime = System.currentTimeMillis();
        mEventHighSentTime = System.currentTimeMillis();

        if (mContext != null)
        {
            // Samples arrive at SENSOR_DELAY_UI rate, so each comparison in onSensorChanged covers
            // the gap between two such samples.
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

            mSensorManager.registerListener(this, mSensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);

        }
        else
        {
            Log.e("APPBKP_SRV", TAG
                    + "open mContext null");
        }

    }

    public void close()
    {
        if (AppConfig.DEBUG)
        {
            Log.v("APPBKP_SRV", TAG
                    + "close");
        }
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(this);
        }
        else
        {
            Log.e("APPBKP_SRV", TAG
                    + "close mContext null");
        }

        // Clearing the listener stops callbacks; the stored sample is not reset here, only when a
        // new non-null listener is set.
        setEventListener(null);

        // Nulled so that a second close logs an error instead of unregistering again.
        mSensorManager = null;
    }

    public void setLimitLow(int a_iLimitLow)
    {
        if (AppConfig.VERBOSE)
        {
            Log.d("APPBKP_SRV", TAG
                    + "setLimitLow");
        }
        // Zero and negative values are ignored and the previous limit stays. Because the
        // comparison uses floor, an integer limit n fires only for drops of at least n + 1; for
        // example, a limit of 2 needs a drop of 3.0 or more.
        if(a_iLimitLow > 0)
        {
            miLowLimit = a_iLimitLow;
        }
        else
        {
            if (AppConfig.VERBOSE)
            {
                Log.e("APPBKP_SRV", TAG
                        + "setLimitLow bad value");
            }
        }
        
    }

    public void setLimitHigh(int a_iLimitHigh)
    {
        if (AppConfig.VERBOSE)
        {
            Log.d("APPBKP_SRV", TAG
                    + "setLimitHigh");
        }

        if(a_iLimitHigh > 0)
        {
            miHighLimit = a_iLimitHigh;
        }
        else
        {
            if (AppConfig.VERBOSE)
            {
                Log.e("APPBKP_SRV", TAG
                        + "setLimitHigh bad value");
            }
        }
    }

    /**
     * A non-null listener zeroes the stored sample, so its first comparison is made against 0.
     */
    public void setEventListener(SensorAccelerometerEventListener a_SensorAccelerometerEventListener)
    {
        mSensorAccelerometerEventListener = a_SensorAccelerometerEventListener;

        if (a_SensorAccelerometerEventListener != null)
            resetFlag();
    }

    /**
     * Reinit values
     */
    public void resetFlag()
    {
        // After a reset the next sample is compared with 0, so the drop is -x; with the default
        // low limit it fires only when x is -2 or lower.
        mxValue = 0;
        myValue = 0;
        mzValue = 0;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor,
     *      int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event == null)
            return;

        // Signed drop in x, previous minus current, so only decreases count; for example, 5.0
        // followed by 1.6 gives 3.4.
        float iDiff = mxValue - event.values[0];

        // With a drop of 3.4 the floor is 3, which is above both 1.1 and 2.5, so both levels can
        // fire from one sample. A drop of 1.9 floors to 1 and fires neither; with the default low
        // limit the drop must be at least 2.0.
        if ((Math.floor(iDiff) > miLowLimit) && mSensorAccelerometerEventListener != null)
        {
            if (AppConfig.DEBUG)
            {
                Log.w("APPBKP_SRV", TAG
                        + "onSensorChanged send sensorAccelerometerLevelLow");
            }

            // Milliseconds since the last low call must be strictly above the delay, so with 2000
            // ms a call at exactly 2000 ms is skipped.
            double iDiffl = Math.floor(System.currentTimeMillis() - mEventLowSentTime);
            if (iDiffl > miEventLowDelay)
            {
                if (AppConfig.DEBUG)
                {
                    Log.w("APPBKP_SRV", TAG
                            + "onSensorChanged send sensorAccelerometerLevelLow iDiff " + iDiffl);
                }
                // save timestamp
                mEventLowSentTime = System.currentTimeMillis();

                mSensorAccelerometerEventListener.sensorAccelerometerLevelLow();
            }
        }

        // Checked independently of the low branch; the default of 2.5 needs a floored drop of 3.
        if ((Math.floor(iDiff) > miHighLimit)
                && mSensorAccelerometerEventListener != null)
        {

            if (AppConfig.DEBUG)
            {
                Log.w("APPBKP_SRV",
                        TAG
                                + "onSensorChanged send sensorAccelerometerLevelHigh");
            }

            double iDiffl = Math.floor(System.currentTimeMillis()
                    - mEventHighSentTime);
            if (iDiffl > miEventHighDelay)
            {
                if (AppConfig.DEBUG)
                {
                    Log.w("APPBKP_SRV",
                            TAG
                                    + "onSensorChanged send sensorAccelerometerLevelHigh iDiff "
                                    + iDiffl);
                }
                // save timestamp
                mEventHighSentTime = System.currentTimeMillis();

                mSensorAccelerometerEventListener
                        .sensorAccelerometerLevelHigh();
            }
        }

             
        // The previous sample is replaced on every call, whether or not a listener exists or an
        // event fired, so drops are measured only between consecutive samples.
        mxValue = event.values[0];
        myValue = event.values[1];
        mzValue = event.values[2];
    }

    /**
     * Builds an Intent with the level action and stores the given level under INTENT_EXTRA_LEVEL;
     * it neither sends the Intent nor checks the level.
     */
    public Intent getIntent(int level)
    {
        Intent data = new Intent(ACTION_ACCELEROMETER_LEVEL);
        data.putExtra(INTENT_EXTRA_LEVEL, level);
        return data;
    }

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------
    public interface SensorAccelerometerEventListener
    {
        /**
         * Called at most once per delay window of its own level, in the sensor callback.
         */
        void sensorAccelerometerLevelLow();

        void sensorAccelerometerLevelHigh();
    }
}
