/*
 * Runs registration as LiveData. observeRegistration creates the holder once and starts register,
 * and register's Retrofit callback posts either the parsed reply or null on network failure.
 */
package com.zaltedex.dishari.retrofitapi;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zaltedex.dishari.profile.RegistrationResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterViewModel extends ViewModel
{
    /**
     * This is created only in observeRegistration, and register posts to it, so
     * observeRegistration must run first.
     */
    private MutableLiveData<RegistrationResponse> registrationLiveData;

    public void register(String name,
                         String email,
                         String photo,
                         String uid)
    {
        ApiInterface apiService = ApiClient.getRetrofit().create(ApiInterface.class);
        apiService.reg_api(name, email, photo, uid).enqueue(new Callback<RegistrationResponse>()
        {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response)
            {
                // body() is null for non-2xx responses, so observers also receive null in that
                // case.
                RegistrationResponse registerResponse = response.body();
                // postValue works from any thread and delivers the value to observers on the main
                // thread.
                registrationLiveData.postValue(registerResponse);
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t)
            {
                // A network failure is logged and passed on as null, like an error status.
                Log.d("MIK Page", String.valueOf(t.getMessage()));
                registrationLiveData.postValue(null);
            }
        });
    }


    public LiveData<RegistrationResponse> observeRegistration(String name, String email, String photo, String uid)
    {
        // Later calls return the existing LiveData without sending a new request, even when the
        // arguments differ; new observers get the last posted result.
        if (registrationLiveData == null)
        {
            registrationLiveData = new MutableLiveData<>();
            register(name, email, photo, uid);
        }

        return registrationLiveData;
    }
}
