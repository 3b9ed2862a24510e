/*
 * Holds the data for one warranty registration: customer name, address and contact fields, device
 * id, purchase date, dealer, notification choice, registration flag and a response string. It only
 * stores values; nothing is validated, trimmed or formatted here.
 */
package com.britetia.warrantyregapp;

public class RegInfo {

    /**
     * Every String field starts as an empty string, so a getter returns null only after its setter
     * was given null.
     */
    private String mFname = "";
    private String mLname = "";
    private String mAddress1 = "";
    private String mAddress2 = "";
    private String mCity = "";
    private String mState = "";
    private String mCountry = "";
    private String mCompany = "";
    private String mPostCode = "";
    private String mEmail = "";
    private String mPhoneNum = "";
    private String mDevId = "";
    private String mPurchDate = "";
    private String mDealerName = "";
    /**
     * These boxed Booleans start as false; their setters accept null, which the getters then
     * return and which throws if a caller unboxes it.
     */
    private Boolean mNotifications = false;
    private Boolean mIsRegistered = false;

    private String mFullResponse = ""; // to show what was returned

    /**
     * Each setter assigns its argument as given, with no checks.
     */
    public void setFirstName(String pFname){
        mFname = pFname;
    }

    public String getFirstName(){
        return mFname;
    }

    public void setLastName(String pLname){
        mLname = pLname;
    }

    public String getLastName(){
        return mLname;
    }

    public String getAddress1(){
        return mAddress1;
    }

    public void setAddress1(String pAddress1){
        mAddress1 = pAddress1;
    }

    public String getAddress2(){
        return mAddress2;
    }

    public void setAddress2(String pAddress2){
        mAddress2 = pAddress2;
    }

    public void setCity(String pCity){
        mCity = pCity;
    }

    public String getCity(){
        return mCity;
    }

    public String getState(){
        return mState;
    }

    public void setState(String pState){
        mState = pState;
    }

    public void setCountry(String pCountry){
        mCountry = pCountry;
    }

    public String getCountry(){
        return mCountry;
    }

    public void setPostCode(String pPostCode){
        mPostCode = pPostCode;
    }

    public String getPostCode(){
        return mPostCode;
    }

    public void setEmail(String pEmail){
        mEmail = pEmail;
    }

    public String getEmail(){
        return mEmail;
    }

    public void setPhoneNum(String pPhoneNum){
        mPhoneNum = pPhoneNum;
    }

    public String getPhoneNum(){
        return mPhoneNum;
    }

    public void setDevId(String pDevId){
        mDevId = pDevId;
    }

    public String getDevId(){
        return mDevId;
    }

    public void setPurchasedDate(String pPurchDate){
        mPurchDate = pPurchDate;
    }

    public String getPurchasedDate(){
        return mPurchDate;
    }

    public void setIsRegistered(Boolean pIsRegistered) {
        mIsRegistered = pIsRegistered;
    }

    public Boolean getIsRegistered() {
        return mIsRegistered;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String pCompany) {
        mCompany = pCompany;
    }

    public String getmDealerName() {
        return mDealerName;
    }

    public void setmDealerName(String pDealerName) {
        mDealerName = pDealerName;
    }

    public void setNotifications(Boolean pNotifications){
        mNotifications = pNotifications;
    }

    public Boolean getNotifications(){
        return mNotifications;
    }

    /**
     * The response accessors are package-private, so only classes in this package can set or read
     * them.
     */
    void setFullResponse(String pFullResponse) {
        mFullResponse = pFullResponse;
    }

    String getFullResponse() {
        return mFullResponse;
    }
}
