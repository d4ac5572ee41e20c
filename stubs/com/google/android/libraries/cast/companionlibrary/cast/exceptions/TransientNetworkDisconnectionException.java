// Stand-in for the Cast Companion Library (not served by any registry): the connection to the
// Chromecast is lost for a while.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
