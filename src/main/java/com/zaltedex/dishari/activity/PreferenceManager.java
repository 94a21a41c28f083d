/*
 * Static helpers for two integer keys in the app_name plus _prefs preferences file, the same file
 * the splash and notification screens use. lastquidnow holds the latest known highest question id,
 * and lastquid holds the value it replaced.
 */
package com.zaltedex.dishari.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltedex.dishari.R;

public class PreferenceManager {

    public static void setLastQuestionId(int lqid, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("lastquid", lqid);
        editor.apply();
    }


    public static void setLastQuestionNow(int lqid, Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("lastquidnow", lqid);
        editor.apply();


    }

    public static Integer getLastQuestionId(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        // Both getters fall back to 30000 when the key was never written, which is the case before
        // SplashActivity seeds them on first run.
        return prefs.getInt("lastquid", 30000);
    }

    public static Integer getLastQuestionNow(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);


        return  prefs.getInt("lastquidnow", 30000);
    }




}
