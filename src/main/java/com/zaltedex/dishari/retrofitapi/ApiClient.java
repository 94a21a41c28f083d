/*
 * Builds one shared Retrofit client for the app's v2 API, with a lenient Gson converter. The base
 * URL comes from the system property when it is set, or else from the encoded default, and
 * "apis/v2/" is then appended.
 */
package com.zaltedex.dishari.retrofitapi;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltedex.dishari.activity.MyPersonalData;

import java.nio.charset.StandardCharsets;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient
{
    /**
     * This is resolved once, when the class loads. Retrofit rejects a base URL that does not end
     * in "/", and the appended suffix supplies that slash.
     */
    public static final String baseUrl = System.getProperty(MyPersonalData.SERVER_SETTING, decodeBase64("aHR0cHM6Ly9pbXJhbmFwcHMuY29tL2Rpc2hhcmkv")) + "apis/v2/";
    private static Retrofit retrofit = null;

    public static Retrofit getRetrofit()
    {
       Gson gson = new GsonBuilder()
               .setLenient()
               .create();
        // The client is built on the first call, and every later call returns that same instance.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }
        return retrofit;
    }

    public static String decodeBase64(String value)
    {
        // Base64.DEFAULT decoding, with the resulting bytes read as UTF-8.
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        String decoded = new String(bytes, StandardCharsets.UTF_8);
        return decoded;
    }
}
