/*
 * Stand-in for the phone's hidden telephony service interface (not part of the public SDK).
 * Only the member CallService calls. On a phone the system hands in its own implementation;
 * here nothing implements it, and a test that plays the phone hands one in.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
