/*
 * NetworkManager is a singleton broadcast receiver that tracks the connection type, availability
 * and local IP address. The constructor registers for connectivity broadcasts and reads the
 * initial state. onReceive does the IP lookup on a background thread and updates the shared
 * fields. It notifies observers on the main thread only when the type, availability or address
 * changed. New observers get an immediate callback with the current state.
 */
package tv.zaltato.android.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Observable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import tv.zaltato.android.AppSingleton;

/**
 * manages network issues
 */
public class NetworkManager extends BroadcastReceiver
{

    /**
     * Written by the NetworkCheck thread in onReceive, and read by the main-thread notifications
     * and the getters.
     */
    private int netType;
    private boolean isAvailable;
    private String ipAddr;

    private static NetworkManager mInstance;

    private final NetManagerObservable mObservable = new NetManagerObservable();

    public int mAppVesion = 0;

    /**
     * Uses the application context, so the receiver registration does not depend on any single
     * Activity.
     */
    public static void init(Context context)
    {
        if (mInstance == null)
            mInstance = new NetworkManager(context.getApplicationContext());
    }

    public static NetworkManager getInstance()
    {
        if (mInstance == null)
            mInstance = new NetworkManager(AppSingleton.getAppContext());
        return mInstance;
    }

    /**
     * Failures are swallowed. With no active network, netType stays 0, which isMobile counts as
     * mobile because it is neither TYPE_ETHERNET nor TYPE_WIFI, and isAvailable stays false.
     */
    private NetworkManager(Context context)
    {
        try
        {
            IntentFilter iff = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, iff);
        }
        catch (Exception e)
        {}
        try
        {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            if (activeNetwork != null)
            {
                netType = activeNetwork.getType();
                isAvailable = activeNetwork.isAvailable();
            }
            if (isAvailable)
            {
                ipAddr = isMobile() ? getMobileIPAddress(context) : getWifiIPAddress(context);
            }
        }
        catch (Exception e)
        {}
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final NetworkInfo activeNetInfo;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        // Without an active network, the method returns without changing state or notifying.
        if (activeNetInfo == null)
            return;

        // The interface or Wi-Fi lookup runs off the main thread via AppSingleton.addThread.
        AppSingleton.addThread("NetworkCheck", new Runnable()
        {
            @Override
            public void run()
            {
                boolean changeIp = false;
                if (activeNetInfo.isAvailable())
                {
                    String address = isMobile(activeNetInfo) ? getMobileIPAddress(context) : getWifiIPAddress(context);
                    // A null Wi-Fi address never counts as a change, but the empty string from a
                    // failed mobile lookup does when it differs from ipAddr.
                    if (address != null && ! address.equals(ipAddr))
                    {
                        ipAddr = address;
                        changeIp = true;
                    }
                }
                // The fields are updated before notifying, because the posted notification reads
                // isMobile() and isAvailable when it runs.
                if (activeNetInfo.getType() != netType
                    || activeNetInfo.isAvailable() != isAvailable
                    || changeIp)
                {
                    netType = activeNetInfo.getType();
                    isAvailable = activeNetInfo.isAvailable();
                    mObservable.notifyChangeNetwork(context, changeIp);
                }
            }
        });
    }    

    /**
     * Observers are called synchronously on the caller's thread.
     */
    public void acceptMobile(boolean accept)
    {
        mObservable.notifyMobileRequest(accept);
    }
    
    /**
     * Any type other than Ethernet or Wi-Fi counts as mobile.
     */
    public boolean isMobile()
    {
        return netType != ConnectivityManager.TYPE_ETHERNET
                && netType != ConnectivityManager.TYPE_WIFI;
    }

    public boolean isMobile(NetworkInfo info)
    {
        return info.getType() != ConnectivityManager.TYPE_ETHERNET
                && info.getType() != ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns the first non-loopback address whose text has no colon, i.e. IPv4, or "" when none
     * is found. On a SocketException it shows a toast on the main looper and also returns "".
     */
    private String getMobileIPAddress(final Context context)
    {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (SocketException e) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Can't check IP address!!!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            e.printStackTrace();
        }
        return "";
    }

    public String getWifiIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (wifiInfo == null)
            return null;
        int ip = wifiInfo.getIpAddress();


        final byte[] ipAddress = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ip) : ip).toByteArray();
        String ipString=null;
        try {
            ipString = InetAddress.getByAddress(ipAddress).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipString = null;
        }

        return ipString;
    }

    /**
     * Calls back at once with the current state, passing isAvailable as changeIp. A duplicate
     * registration throws IllegalStateException here, since it is not caught as in
     * unregisterObserver.
     */
    public void registerObserver(Context context, Observer observer) {
        mObservable.registerObserver(observer);
        observer.onChangeNetwork(context, isMobile(), isAvailable, isAvailable);
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void unregisterObserver(Observer observer) {
        try { mObservable.unregisterObserver(observer); } catch (IllegalStateException e ) {}
    }

    public interface Observer {
        void onChangeNetwork(Context context, boolean mobile, boolean available, boolean changeIp);
        void onMobileRequestResult(boolean result);
    }

    private class NetManagerObservable extends Observable<Observer>
    {
        /**
         * The post defers the loop to the main thread, so observers see isMobile() and isAvailable
         * as they are when it runs, and changeIp as captured here.
         */
        void notifyChangeNetwork(final Context context, final boolean changeIp) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (Observer listener : mObservers)
                        {
                            listener.onChangeNetwork(context, isMobile(), isAvailable, changeIp);
                        }
                    }
                });
            } catch (Exception e) {

            }
        }

        void notifyMobileRequest(boolean result) {
            for (Observer listener : mObservers)
                listener.onMobileRequestResult(result);
        }
    }
}
