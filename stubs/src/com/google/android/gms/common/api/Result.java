// Stand-in for Google Play services: the result of a call, with its status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
