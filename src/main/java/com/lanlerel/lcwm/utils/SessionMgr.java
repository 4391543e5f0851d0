/*
 * Process-wide singleton over the private "Sup_preference" SharedPreferences file, exposing a
 * get/set pair per key; each setter commits synchronously, so values are on disk when it returns.
 * getInstance first starts the ChangeStatus service whenever its running flag is false, then
 * lazily builds the single instance on the application context. Reset runs ResetIfNeeds on the
 * current instance and drops it, so the next getInstance builds a new one over the same file.
 * Getters return fixed defaults for unset keys: empty strings, false, 0, or true for the push and
 * notification toggles.
 */
package com.lanlerel.lcwm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanlerel.lcwm.ChatModule_Socket.ChangeStatus;

public class SessionMgr {

    /**
     * Static and reassigned by each constructor; since every instance opens the same file name, it
     * always refers to the same preferences.
     */
    private static SharedPreferences pref;

    private static SessionMgr sessionMgr=null;
    /**
     * One editor is reused for every write; because each setter commits right after its put, no
     * change is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Only conditionally clears login-related flags before dropping the instance; stored values
     * otherwise survive and are read again by the next instance.
     */
    public static void Reset() {
        if (sessionMgr != null) {
            sessionMgr.ResetIfNeeds();
        }

        sessionMgr = null;
    }

    public static SessionMgr getInstance(Context mContext){

        // Checked on every call, not just the first, so the service is restarted whenever its
        // running flag reads false.
        if( ! ChangeStatus.running ) {
            mContext.startService(new Intent(mContext, ChangeStatus.class ));
        }

        if(sessionMgr==null){

            sessionMgr= new SessionMgr(mContext.getApplicationContext());
         }
        return sessionMgr;
    }


    private SessionMgr(Context mContext){


        pref = mContext.getSharedPreferences("Sup_preference", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Commits an editor with no changes, so the file contents are left as they were.
        editor.commit();
    }

    /**
     * Removes every key, after which each getter returns its default, e.g. "" for strings and true
     * for getPushdisplay.
     */
    public void clearSharedPrefs(){
        editor.clear();
        editor.commit();
    }

    /**
     * Stores under DEVICE_ID; getIsloggeggInfirsttime reads the same key and returns "" until this
     * is called.
     */
    public void setLoggedInFirstTime(String code){

        editor.putString("DEVICE_ID", code);
        editor.commit();
    }
    public String getIsloggeggInfirsttime(){

        return pref.getString("DEVICE_ID", "");
    }
    public void setUniqueIdForserverContactUpdate(String ContactUpdateId){

        editor.putString("CONTACT_UPDATE_ID", ContactUpdateId);
        editor.commit();
    }
    public String getUniqueIdForSERVERCONTACTUPDATE(){

        return pref.getString("CONTACT_UPDATE_ID", "");
    }


    public void setPhoneNumberOfCurrentUser(String ContactCurrentUser){

        editor.putString("CONTACT_current_user", ContactCurrentUser);
        editor.commit();
    }
    public String getPhoneNumberOfCurrentUser(){

        return pref.getString("CONTACT_current_user", "");
    }

    public void setCountryCodeOfCurrentUser(String ContactCurrentUser){

        editor.putString("CONTACT_current_user_country", ContactCurrentUser);
        editor.commit();
    }
    public String getCountryCodeOfCurrentUser(){

        return pref.getString("CONTACT_current_user_country", "");
    }

    public void setIsAgent(Boolean isAgent) {
         editor.putBoolean("isAgent", isAgent);

        editor.commit();
    }
    public Boolean getIsAgent() {

        return pref.getBoolean("isAgent", false);
    }
    public void setCallTime(double totalMinutes) {
        // The double is narrowed to float on storage, so getCallTime may return a slightly
        // different value for numbers a float cannot hold exactly.
        editor.putFloat("totalMinutes", (float) totalMinutes);

        editor.commit();
    }
    public float getCallTime() {

        return pref.getFloat("totalMinutes", 0);
    }

    public void setUserMsisdn(String userNo){

        editor.putString("userNo", userNo);
        editor.commit();
    }
    public String getUserMsisdn(){

        return pref.getString("userNo", "");
    }

    /**
     * Kept under realUserNo, a separate key from setUserMsisdn's userNo, so the two numbers are
     * stored and read independently.
     */
    public void setUserRealMsisdn(String userNo){

        editor.putString("realUserNo", userNo);
        editor.commit();
    }
    public String getUserRealMsisdn(){

        return pref.getString("realUserNo", "");
    }
    public void setnameOfCurrentUser(String ContactCurrentUser){

        editor.putString("CONTACT_current_name", ContactCurrentUser);
        editor.commit();
    }
    public String getnameOfCurrentUser(){

        return pref.getString("CONTACT_current_name", "");
    }
    public void setavailableValue(String ContactAvailableValue){

        editor.putString("CONTACT_available_value", ContactAvailableValue);
        editor.commit();
    }
    public String getavailableValue(){

        return pref.getString("CONTACT_available_value", "");
    }
    public void setemailOfCurrentUser(String ContactCurrentUserEmail){

        editor.putString("CONTACT_current_email", ContactCurrentUserEmail);
        editor.commit();
    }
    public String getemailOfCurrentUser(){

        return pref.getString("CONTACT_current_email", "");
    }

    public void setUserProfilePic(String code){

        editor.putString("PROFILE_PIC", code);
        editor.commit();
    }
    public String getUserProfilePic(){

        return pref.getString("PROFILE_PIC", "");
    }

    //for status

    public void setcurrentUserstatus(String code){
        editor.putString("Status", code);
        editor.commit();
    }
    public String getcurrentUserstatus(){

        return pref.getString("Status", "");
    }

    /**
     * Pairs with getlogin; both use the loginStatus key, which reads false when unset.
     */
    public void Islogedin(Boolean staus){
        editor.putBoolean("loginStatus", staus);
        editor.commit();
    }
    public Boolean getlogin(){

        return pref.getBoolean("loginStatus", false);
    }


    /**
     * Acts only when numberVerified is false or unset: it then writes false to numberVerified,
     * profileStatus and loginStatus; a verified number leaves all three untouched.
     */
    public void ResetIfNeeds()
    {
        if (!getnumberVerified())
        {
            IsnumberVerified(false);
            IsprofileUpdate(false);
            Islogedin(false);
        }
    }

    public void IsprofileUpdate(Boolean pfstaus){
        editor.putBoolean("profileStatus", pfstaus);
        editor.commit();
    }
    public Boolean getIsprofileUpdate(){

        return pref.getBoolean("profileStatus", false);
    }

    public void IsnumberVerified(Boolean pfstaus){
        editor.putBoolean("numberVerified", pfstaus);
        editor.commit();
    }
    public Boolean getnumberVerified(){

        return pref.getBoolean("numberVerified", false);
    }

    public void setChatdoc(String chatdoc){
        editor.putString("chatdoc", chatdoc);
        editor.commit();
    }
    public String getChatdoc(){

        return pref.getString("chatdoc", "");
    }


    public void IsapplicationisKilled(Boolean appiskilled){
        editor.putBoolean("appiskilled", appiskilled);
        editor.commit();
    }
    public Boolean getapplicationisKilled(){

        return pref.getBoolean("appiskilled", false);
    }
    public void setPushdisplay(Boolean Pushdisplay){
        editor.putBoolean("Pushdisplay", Pushdisplay);
        editor.commit();
    }
    public Boolean getPushdisplay(){

        // Defaults to true, so push display stays on until explicitly disabled; the sound and
        // vibration toggles below follow the same rule.
        return pref.getBoolean("Pushdisplay", true);
    }

    public void setUserIdToStartImmediateChat(String userName){
        editor.putString("userIdToStartImmediateChat", userName);
        editor.commit();
    }
    public String getUserIdToStartImmediateChat(){

        return pref.getString("userIdToStartImmediateChat", "");
    }


    public void setUserToStartImmediateChat(String userName){
        editor.putString("userToStartImmediateChat", userName);
        editor.commit();
    }
    public String getUserToStartImmediateChat(){

        return pref.getString("userToStartImmediateChat", "");
    }


    public void setNotificationSoundEnable(Boolean enable){
        editor.putBoolean("notificationSound", enable);
        editor.commit();
    }

    public Boolean getNotificationSoundEnable() {
        return pref.getBoolean("notificationSound", true);
    }



    public void setNotificationVibrationEnable(Boolean enable){
        editor.putBoolean("notificationVibration", enable);
        editor.commit();
    }

    public Boolean getNotificationVibrationEnable() {
        return pref.getBoolean("notificationVibration", true);
    }

    public void setLastNotificationTimeRequest(long lastDt){
        editor.putLong("lastNotificationTimeRequest", lastDt);
        editor.commit();
    }

    public long getLastNotificationTimeRequest() {
        // Returns 0 when no request time has been stored yet, so callers can treat 0 as never
        // requested.
        return pref.getLong("lastNotificationTimeRequest", 0);
    }
    public void setNotifyJSON(String nJSON){
        editor.putString("NotifyJSON", nJSON);
        editor.commit();
    }

    public String getNotifyJSON() {
        return pref.getString("NotifyJSON", "");
    }

    public void setNotificationCounter(int cnt){
        editor.putInt("notificationCounter", cnt);
        editor.commit();
    }

    public int getNotificationCounter() {
        // Starts at 0 until a count is stored; the value is replaced wholesale, not incremented
        // here.
        return pref.getInt("notificationCounter", 0);
    }



}
