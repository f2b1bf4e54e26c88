package com.torterex.wsdk.domain.camera.connection.mdns;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;

/**
 * <p>A factory for JmDns objects.</p>
 */
public class JmDnsFactory
{
	public static final String TAG = JmDnsFactory.class.getSimpleName();
	private static final String JMDNS_NAME = "gopro_jmdns";
	private JmDNS mJmDns = null;
	private final byte[] mByteaddr;

	/**
	 * This object uses the {@link Context} to find the {@link WifiManager}, in
	 * order to get the IP address of the Wi-Fi interface.
	 * 
	 * @param context
	 *            The context in which this application is running.
	 */
	public JmDnsFactory(Context context)
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifi.getConnectionInfo();
		int intaddr = wifiinfo.getIpAddress();
		// Captured once at construction, so later Wi-Fi changes are not seen. Low byte first:
		// 0x0105A8C0 gives 192.168.5.1.
		mByteaddr = new byte[] {
				(byte)(intaddr & 0xff), 
				(byte)(intaddr >> 8 & 0xff),
				(byte)(intaddr >> 16 & 0xff),
				(byte)(intaddr >> 24 & 0xff)
			};
	}
	
	/**
	 * This method creates a new JmDNS object bound to the Wi-Fi interface
	 * address.
	 * 
	 * @return A JmDNS object, or null if it could not be created.
	 */
	public JmDNS createJmDns()
	{
		try
		{
			// Each call creates a new instance; the field holds only the latest one, or null after
			// a failure.
			mJmDns = JmDNS.create(InetAddress.getByAddress(mByteaddr),
					JMDNS_NAME);
		}
		catch(UnknownHostException e)
		{
			mJmDns = null;
			Log.d ( GoProCamera.TAG, "UnknownHostException when creating InetAddress.");
		}
		catch(IOException e)
		{
			mJmDns = null;
			Log.d( GoProCamera.TAG, "Failed to create JmDNS object.");
		}
		return mJmDns;
	}
}
