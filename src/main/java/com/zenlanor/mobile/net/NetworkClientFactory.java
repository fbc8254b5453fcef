/*
 * Chooses the implementation by API level: HttpNetworkClient below Froyo (API 8), and
 * HttpUrlConnectionNetworkClient from Froyo on.
 */
package com.zenlanor.mobile.net;

import android.os.Build;

public class NetworkClientFactory {
    public static NetworkClient createNetworkClient() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? new HttpNetworkClient()
                : new HttpUrlConnectionNetworkClient();
    }
}
