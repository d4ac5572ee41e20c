// Stand-in for the Cast Companion Library (not served by any registry): no Chromecast is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {
}
