package com.britetia.warrantyregapp;

/**
 * Helps to update the registration status
 */
public interface RegistrationReqListener {
    // status will indicate if the registration is success/fail with status code
    // result
    void handleUpdate(Boolean status, int result,String message);
}
