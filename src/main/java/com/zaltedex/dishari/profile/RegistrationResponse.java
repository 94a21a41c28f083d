/*
 * Gson model for a JSON reply with "status" and "message" string fields read through two getters;
 * a missing key leaves null.
 */
package com.zaltedex.dishari.profile;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    public String getMessage() {

        return message;
    }

    public String getStatus() {

        return status;
    }
}
