/*
 * Computes tidy chart axis bounds and tick spacing by rounding the raw spacing to 1, 2, 5 or 10
 * times a power of ten. All of this work happens in the constructor, and callers then read
 * niceMin, niceMax and interval. The nested worker tries a Wi-Fi Direct group connection on its
 * own thread and hands the status back to the thread that created it.
 */
package app.ui;

import android.os.Handler;

/** Значения отметок по осям графика.
*/
public final class AxisScale
{
    private double min;
    private double max;
    private double tickCount;

    /** Минимум, округлённый вниз до кратного расстоянию между отметками.
    */
    public double niceMin;
    
    /** Максимум, округлённый вверх до кратного расстоянию между отметками.
    */
    public double niceMax;
    
    /** Расстояние между отметками. */
    public double interval;

    AxisScale()
    {
        super();
    }

    /** Составить набор отметок по оси.
    @param min минимум для шкалы оси.
    @param max максимум для шкалы оси.
    @param tickCount требуемое число отметок.
    */
    public AxisScale(double min, double max, double tickCount)
    {
        super();

        this.min = min;
        this.max = max;
        this.interval = 1.0;
        this.tickCount = tickCount;

        double range = max - min;
        // Spacing needed for tickCount marks to span the range, so tickCount must be above 1.
        double rawInterval = range / (tickCount - 1);
        // Exponent and mantissa split the spacing so that mantissa lies in [1, 10). Example: min
        // 0, max 97 and tickCount 5 give raw 24.25, exponent 1 and mantissa 2.425.
        double exponent = Math.floor(Math.log10(rawInterval));
        double mantissa = rawInterval / Math.pow(10, exponent);
        double niceMantissa;

        // The thresholds 1.5, 3 and 7 pick the nearest of 1, 2, 5 and 10, so 2.425 becomes 2.
        if (mantissa < 1.5)
        {
            niceMantissa = 1;
        }
        else if (mantissa < 3)
        {
            niceMantissa = 2;
        }
        else if (mantissa < 7)
        {
            niceMantissa = 5;
        }
        else
        {
            niceMantissa = 10;
        }

        interval = niceMantissa * Math.pow(10, exponent);
        // The bounds are widened outward to whole multiples of interval. In the example interval
        // is 20, niceMin is 0 and niceMax is ceil(97 / 20) * 20 = 100.
        niceMin = Math.floor(min / interval) * interval;
        niceMax = Math.ceil(max / interval) * interval;
    }

    public static interface ResultCallback
    {
        void onResult(int status);
    }

    /** Поток проверки подключения к устройству Wi-Fi Direct. */
    public static final class DirectGroupThread implements Runnable
    {
        private int counter = 0;
        private long timeout;
        private int groupId;
        private int devicePin;
        
        private Handler handler;

        ResultCallback resultListener;

        public DirectGroupThread(long timeout, int groupId, int devicePin, ResultCallback resultListener)
        {
            this.timeout = timeout;
            this.groupId = groupId;
            this.devicePin = devicePin;
            // The no-argument Handler binds to the constructing thread's Looper, so that thread
            // needs one and receives the posted result.
            this.handler = new Handler();
            this.resultListener = resultListener;
            
            // The connection attempt starts as soon as the object is built.
            new Thread(this).start();
        }

        @Override
        public final void run()
        {
            WifiBackend wifiBackend = WifiBackend.create(0);
            WifiBackend.ConnectRequest connectRequest = new WifiBackend.ConnectRequest();
            connectRequest.ssid = "DIRECT-EXAMPLE-#" + Integer.toHexString(groupId).toUpperCase();
            connectRequest.macAddress = this.timeout;
            connectRequest.pin = Integer.toString(devicePin);
            int status = wifiBackend.connect(connectRequest);

            // A successful test connection is torn down at once, and only its status is passed on.
            if (status == 0)
            {
                wifiBackend.disconnect(connectRequest);
            }

            handler.post(new DelayedSelection(this, this, status));
        }
    }
}
