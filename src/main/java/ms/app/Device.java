/*
 * Builds a one-word device name by deleting every whitespace character from the platform's model
 * string.
 */
package ms.app;

import android.os.Build;

/**
 * Facts about the phone that the shop sends with an order.
 */
public class Device
{
	/**
	 * The device's name as one word, the last word of the order SMS: "Nexus One" gives
	 * "NexusOne".
	 */
	public static String getSmsName()
	{
		return Build.MODEL.replaceAll("\\s", "");
	}
}
