/*
 * Receives the outcome of a registration check: parse status and a result code.
 */
package com.britetia.warrantyregapp;

public interface RegistrationCheckListener {
    void onComplete(Boolean result, int isRegistered);
}
