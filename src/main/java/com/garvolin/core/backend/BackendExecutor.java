/*
 * Runs Retrofit calls synchronously and turns every failure into an OnBackendErrorEvent on the
 * default EventBus, so callers see only a body, null or false. One shared instance is created
 * lazily by init.
 */
package com.garvolin.core.backend;

import com.google.gson.Gson;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.model.ErrorResponse;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class BackendExecutor<Result> {

	private static final boolean VERBOSE_ERROR = false;

	private static final boolean DEBUG_VERBOSE_ERROR = true;

	private static BackendExecutor backendExecutor = null;

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized BackendExecutor<?> init(){
		if(backendExecutor ==null){

			backendExecutor = new BackendExecutor();
		}
		return backendExecutor;
	}


	/**
	 * Retrofit's Call.execute blocks until the response arrives, so callers must be off Android's
	 * main thread. Returns the body for a 2xx response, and null for any error or for an empty
	 * body. The method's own Result type parameter shadows the class's.
	 */
	public <Result> Result execute (Call<Result> call, OnBackendErrorEvent.Service service) {

		try{

			Response<Result> response = call.execute();

			if (response.isSuccessful())
				return response.body();

			else {

				ErrorResponse errorResponse = null;

				try {
					// If reading the error body fails, errorResponse stays null and the event is
					// still posted without details.
					errorResponse =  new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
					response.errorBody().close();
				} catch (IOException e) {
				}

				EventBus.getDefault().post(new OnBackendErrorEvent(service, errorResponse));
			}

		}catch(Exception e){
			// Network errors (IOException) are already posted by the interceptor in Services
			if (!(e instanceof IOException))
				EventBus.getDefault().post(new OnBackendErrorEvent(service));
		}

		return null;
	}

	/**
	 * Same error handling as execute, but for calls with no body; true only for a 2xx response.
	 */
	public boolean executeVoid (Call<Void> call, OnBackendErrorEvent.Service service){

		try{
			Response response = call.execute();

			if (response.isSuccessful())
				return true;

			else {

				ErrorResponse errorResponse = null;

				try {
					errorResponse = new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
				} catch (IOException e) {
				}

				EventBus.getDefault().post(new OnBackendErrorEvent(service, errorResponse));
			}

		}catch(Exception e){
			// Network errors (IOException) are already posted by the interceptor in Services
			if (!(e instanceof IOException))
				EventBus.getDefault().post(new OnBackendErrorEvent(service));
		}

		return false;
	}

}
