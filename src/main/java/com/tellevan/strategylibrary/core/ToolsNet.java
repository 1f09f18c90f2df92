/*
 * Finds an address of an up network interface that is neither loopback nor link-local, and hands
 * it, or an error, to a callback.
 */
package com.tellevan.strategylibrary.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network helpers. getPublicIP answers with the address the device has on its network (its first
 * non-loopback address); no outside service is asked.
 */
public class ToolsNet {
	public interface IPCallback {
		void onResult(boolean error, String ipOrError, String errorMessage);
	}

	/** Answers on a background thread. */
	public static void getPublicIP(final IPCallback callback) {
		// The callback runs on this new thread, not the caller's, so a UI caller must switch
		// threads itself.
		new Thread(() -> {
			try {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!ni.isUp() || ni.isLoopback()) continue;
					for (InetAddress address : Collections.list(ni.getInetAddresses())) {
						if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
							callback.onResult(false, address.getHostAddress(), null);
							return;
						}
					}
				}
				// When no interface gives a suitable address, error is true and the result is the
				// fixed text none.
				callback.onResult(true, "none", "no network address");
			} catch (Exception e) {
				callback.onResult(true, "error", e.toString());
			}
		}).start();
	}
}
