/*
 * Holds one alert as Gson reads it from JSON, with each field bound to the key in its
 * SerializedName annotation and kept as a string, including _id and dated. Only id, date, link,
 * message and title have getters. Type, appid, status and sendto are set from JSON but not read
 * through this class.
 */
package com.zaltedex.dishari.alerts;

import com.google.gson.annotations.SerializedName;

public class AlertsListModel {
    @SerializedName("_id")
    private String _id;

    @SerializedName("type")
    private String type;

    @SerializedName("appid")
    private String appid;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message; 
    
    @SerializedName("link")
    private String link;
    
    @SerializedName("status")
    private String status;
    
    @SerializedName("sendto")
    private String sendto;
    
    @SerializedName("dated")
    private String dated;

    public String getId() {
        return this._id;
    }

    public String getDated() {
        return this.dated;
    }

    public String getLink() {
        return this.link;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTitle() {
        return this.title;
    }
}
