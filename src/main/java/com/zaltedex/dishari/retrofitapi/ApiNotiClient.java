/*
 * Follows the same lazy single-Retrofit pattern as ApiClient, but with its own encoded default and
 * a "v1/" suffix, and with Gson's default, non-lenient settings. It reads the same system property
 * key, so when that property is set both clients share one base and differ only in their suffix.
 */
package com.zaltedex.dishari.retrofitapi;

import android.util.Base64;

import com.zaltedex.dishari.activity.MyPersonalData;

import java.nio.charset.StandardCharsets;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiNotiClient
{
    public static final String baseUrl = System.getProperty(MyPersonalData.SERVER_SETTING, decodeBase64("aHR0cHM6Ly9pbXJhbmFwcHMuY29tL2ltcmFuX2FwcHMvYWxlcnRzL2FwcF9ub3RpX2FwaXMv")) + "v1/";
    private static Retrofit retrofit = null;

    public static Retrofit getRetrofit()
    {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static String decodeBase64(String value)
    {
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        String decoded = new String(bytes, StandardCharsets.UTF_8);
        return decoded;
    }

}
