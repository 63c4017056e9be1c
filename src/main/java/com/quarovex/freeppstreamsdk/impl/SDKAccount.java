/*
 * Holds one account's FreePP ID, app account, caller number, caller name and password as mutable
 * fields. The getters and setters apply no validation or defaults.
 */
package com.quarovex.freeppstreamsdk.impl;

public class SDKAccount {
    
    /**
     * Every field starts null and changes only through its setter.
     */
    private String m_freeppID;
    private String m_appAccount;
    private String m_callerNumber; 
    private String m_callerName;
    private String m_password;
    
    public String getPassword() {
        return m_password;
    }
    public void setPassword(String password) {
        this.m_password = password;
    }
    public void clear() {
    }
    
    public String getFreeppID() {
        return m_freeppID;
    }
    public void setFreeppID(String m_freeppID) {
        this.m_freeppID = m_freeppID;
    }
    public String getAppAccount() {
        return m_appAccount;
    }
    public void setAppAccount(String m_appAccount) {
        this.m_appAccount = m_appAccount;
    }
    public String getCallerNumber() {
        return m_callerNumber;
    }
    public void setCallerNumber(String m_callerNumber) {
        this.m_callerNumber = m_callerNumber;
    }
    public String getCallerName() {
    
        return m_callerName;
    }
    public void setCallerName(String callerName) {
        this.m_callerName = callerName;
    }
}
