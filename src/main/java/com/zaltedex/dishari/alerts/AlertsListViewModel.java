/*
 * Loads the alert list from the notification API through Retrofit and exposes it as LiveData held
 * by the ViewModel. getAlerts creates the LiveData and starts a request only on its first call.
 * Later calls return that same object whatever type and notshowids they pass. A failed request
 * posts nothing.
 */
package com.zaltedex.dishari.alerts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zaltedex.dishari.retrofitapi.ApiInterface;
import com.zaltedex.dishari.retrofitapi.ApiNotiClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertsListViewModel extends ViewModel {
    private MutableLiveData<List<AlertsListModel>> alertsLiveData;

    public LiveData<List<AlertsListModel>> getAlerts(String type, String notshowids) {
        if (alertsLiveData == null) {
            alertsLiveData = new MutableLiveData<>();
            fetchAlerts(type, notshowids);
        }
        return alertsLiveData;
    }

    public void fetchAlerts(String type, String notshowids) {
        Call<List<AlertsListModel>> call = ApiNotiClient.getRetrofit().create(ApiInterface.class).getAlertsData(type, notshowids);

        call.enqueue(new Callback<List<AlertsListModel>>() {
            @Override
            public void onResponse(Call<List<AlertsListModel>> call, Response<List<AlertsListModel>> response) {
                // postValue hands the list to observers on the main thread. For a non-success HTTP
                // response Retrofit's body() is null, and that null is posted.
                alertsLiveData.postValue(response.body());
            }

            @Override
            public void onFailure(Call<List<AlertsListModel>> call, Throwable t) {
            }
        });
    }
}
