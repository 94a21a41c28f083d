/*
 * Gson-mapped registration fields; the name is serialized as "nme", not "name" as reg_api sends
 * it.
 */
package com.zaltedex.dishari.retrofitapi;

import com.google.gson.annotations.SerializedName;

public class RegisterModel {

    @SerializedName("nme")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("uid")
    private String uid;

    @SerializedName("photo")
    private String photo;

}
