/*
 * Declares the Retrofit endpoints, whose paths resolve against the base URL of the Retrofit that
 * creates the interface; RegisterViewModel uses ApiClient's. One call sends GET query parameters
 * and the rest send form-encoded POSTs. Each reply is either parsed by the converter into the
 * declared type or returned raw as a ResponseBody.
 */
package com.zaltedex.dishari.retrofitapi;

import androidx.annotation.Keep;

import com.zaltedex.dishari.alerts.AlertsListModel;
import com.zaltedex.dishari.profile.RegistrationResponse;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiInterface
{

    /**
     * Query values are URL-encoded by Retrofit and appended to the request URL.
     */
    @GET("firebasetoken_api.php")
    @Keep
    Call<ResponseBody> firebaseTokenUpdate(@Query("fbtoken") String fbtoken, @Query("userkey") String userkey);

    @FormUrlEncoded
    @POST("apps_noti_api.php")
    @Keep
    Call<List<AlertsListModel>> getAlertsData(@Field("apipin") String apipin, @Field("applink") String applink);

    @FormUrlEncoded
    @POST("activeusers_api.php")
    @Keep
    Call<ResponseBody> activeUserapi(@Field("userid") String id, @Field("apikey") String apikey);

    @FormUrlEncoded
    @POST("regapi.php")
    @Keep
    Call<RegistrationResponse> reg_api(@Field("name") String name,
                           @Field("email") String email,
                           @Field("photo") String photo,
                           @Field("uid") String uid);

    /**
     * The relative path includes a folder, so it resolves to the base URL plus "v4/".
     */
    @FormUrlEncoded
    @POST("v4/v6_updatefirebasetoken.php")
    Call<String> updateFirebaseToken(@Field("email") String email, @Field("uid") String uid);
}
