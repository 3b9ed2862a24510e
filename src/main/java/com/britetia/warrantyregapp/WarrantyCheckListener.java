package com.britetia.warrantyregapp;

import java.util.HashMap;

public interface WarrantyCheckListener {

    /**
     * This event comes with Warranty check return code value and registration details HashMap.
     * @param warrantyRC Warranty check return code
     * @param regDetails Registration details HashMap.
     * @param hasWarrantyInfo To check whether warranty info is available or not
     */
    void getWarrantyInfo(int warrantyRC, HashMap<String, String> regDetails, boolean hasWarrantyInfo);
}
