/*
 * Persists a RegInfo to the WarrantyRegApp SharedPreferences file and reads it back, one string
 * key per field, using the same key names as the registration JSON. writeData stores the user
 * fields and the full response but not isregistered, which RegistrationReq sets after a successful
 * registration. readData fills every RegInfo field, using empty strings and false for keys never
 * written.
 */
package com.britetia.warrantyregapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
  * For Reading/Writing registered user data
  */
public class SaveRegData {

    /**
     * Reads the previously stored user registration data
     * @param context
     * @return user  RegInfo holds the user registration data
     */
    static RegInfo readData(Context context)
    {
        RegInfo user = new RegInfo();
        // Same file and mode as writeData and RegistrationReq, so all three share one store.
        SharedPreferences pref = context.getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
        String fn = pref.getString("FName", ""); // getting String
        String ln = pref.getString("LName","");
        String add1 = pref.getString("Address1","");
        String add2 = pref.getString("Address2","");
        String city = pref.getString("City","");
        String state = pref.getString("State","");
        String country =  pref.getString("Country","");
        String company = pref.getString("Company","");
        String pcode = pref.getString("Postcode","");
        String email = pref.getString("Email","");
        String phnum = pref.getString("Phone","");
        String devid = pref.getString("IMEI","");
        String pdate = pref.getString("PurchaseDate","");
        String dealername =pref.getString("DealerName","");
        // isregistered is written only by RegistrationReq, not by writeData.
        Boolean isregistered = pref.getBoolean("isregistered",false);
        String fullResponse = pref.getString("FullResponse","");

        user.setFirstName(fn);
        user.setLastName(ln);
        user.setAddress1(add1);
        user.setAddress2(add2);
        user.setCity(city);
        user.setState(state);
        user.setCountry(country);
        user.setCompany(company);
        user.setPostCode(pcode);
        user.setEmail(email);
        user.setPhoneNum(phnum);
        // The IMEI key holds the device id.
        user.setDevId(devid);
        user.setPurchasedDate(pdate);
        user.setmDealerName(dealername);
        user.setIsRegistered(isregistered);
        user.setFullResponse(fullResponse);
        return user;
    }

    /**
     * Writes user registration data into shared pref
     * @param context
     * @param user
     */
    static void writeData(Context context,RegInfo user) {
        SharedPreferences pref = context.getSharedPreferences("WarrantyRegApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FullResponse", user.getFullResponse());
        editor.putString("FName",user.getFirstName());
        editor.putString("LName",user.getLastName());
        editor.putString("Address1",user.getAddress1());
        editor.putString("Address2",user.getAddress2());
        editor.putString("City",user.getCity());
        editor.putString("State",user.getState());
        editor.putString("Country",user.getCountry());
        editor.putString("Company",user.getCompany());
        editor.putString("Postcode",user.getPostCode());
        editor.putString("Email",user.getEmail());
        editor.putString("Phone",user.getPhoneNum());
        editor.putString("IMEI",user.getDevId());
        editor.putString("PurchaseDate",user.getPurchasedDate());
        editor.putString("DealerName",user.getmDealerName());
        // commit writes synchronously, so the data is stored when this returns, at the cost of
        // blocking the calling thread.
        editor.commit();
    }

}
