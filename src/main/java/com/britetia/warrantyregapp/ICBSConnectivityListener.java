/*
 * Callback through which HttpUtils reports that the CBS network is available.
 */
package com.britetia.warrantyregapp;

public interface ICBSConnectivityListener {
    void connectedToCBS(boolean connectedToCBS);
}
