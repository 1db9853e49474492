/*
 * Holds the USSD string and error code that UssdXmlHandler fills in while parsing; each field
 * stays null until its element is seen.
 */
package com.selnevan.ello.ussd;

public class UssdResponse {

    private String errorCode;
    private String ussdString;

    public String getErrorCode() {
        return errorCode;
    }

    public String getUssdString() {
        return ussdString;
    }

    public void setErrorCode(String errorCode2) {
        this.errorCode = errorCode2;
    }

    public void setUssdString(String string) {
        this.ussdString = string;
    }
}
