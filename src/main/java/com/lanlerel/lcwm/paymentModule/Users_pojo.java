package com.lanlerel.lcwm.paymentModule;

/**
 * One row of the agents list. type "0" is a department header (deptName), any other type a user:
 * msisdn, name (Base64, as the server sends it), realName (decoded), picture and status.
 */
public class Users_pojo {
    private String type;
    private String id;
    private String msisdn;
    private String name;
    private String realName;
    private String profilePic;
    private String onlineStatus;
    private String status;
    private String deptName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setOnlineStatus(String onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }
}
