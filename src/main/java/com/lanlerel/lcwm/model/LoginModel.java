package com.lanlerel.lcwm.model;

/**
 * Gson model of the LoginEmail reply. name and status arrive Base64 encoded; code is the
 * activation code the server sends for an account that is not active yet, empty in a reply
 * without one.
 */
public class LoginModel {

    private String errNum;
    private String fakeId;
    private String name;
    private String status;
    private String profilePic;
    private String code = "";

    public String getErrNum() {
        return errNum;
    }

    public String getFakeId() {
        return fakeId;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getCode() {
        return code;
    }
}
