/*
 * Builds the one RestService the app uses and caches it in static fields. getRestService creates
 * it on first use: a MockRestService under Robolectric, or otherwise a Retrofit proxy over an
 * OkHttp client. That client's interceptor adds language, client and auth-token headers to each
 * request, stores tokens returned by login-type calls, and posts an EventBus error event when a
 * request fails. initialize must run before any request reaches the interceptor, because it reads
 * instance.context for the version name and error strings.
 */
package com.garvolin.core.backend;

import android.content.Context;

import com.garvolin.core.Constants;
import com.garvolin.core.R;
import com.garvolin.core.events.OnBackendErrorEvent;
import com.garvolin.core.utils.CorePrefsUtil;
import com.garvolin.core.utils.CoreUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Services {

    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;

    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean DEBUG_VERBOSE_ERROR = true;

    /**
     * Set once by initialize; the interceptor reads its context.
     */
    private static Services instance;

    private static Retrofit retrofit;
    private static RestService restService;
    private static String baseUrl;

    // Application context
    private Context context;

    private Services(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later calls leave the existing instance in place.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new Services(context);
        }
    }

    // Adds client and auth headers to every request
    private static Retrofit getRetrofit() {
        // The Retrofit object, with its client and base URL, is built once and reused for the rest
        // of the process.
        if (retrofit == null) {

            String endPoint = getBaseUrl();

            OkHttpClient.Builder okHttpClientBuilder = getOkHttpClientBuilder();

            okHttpClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response response = null;

                    Request originalRequest = chain.request();

                    // Login state is sampled before the request is sent, and that decides whether
                    // the token header is added.
                    boolean loggedIn = BackendManager.hasLoggedIn();
                    String url = originalRequest.url().toString();

                    try {
                        // Request customization: add request headers
                        Request.Builder requestBuilder = originalRequest.newBuilder();

                        requestBuilder.header("Accept-Language", CoreUtils.getCurrentLanguage());
                        requestBuilder.header("CLIENT-TYPE", "ANDROID");
                        // Needs initialize to have run; otherwise instance is null here.
                        requestBuilder.header("CLIENT-VERSION", CoreUtils.getVersionName(instance.context));

                        // CASE #1 #2
                        if (loggedIn
                                || (url.endsWith("validateToken") || url.endsWith("pushNotificationToken"))) {
                            // The token is sent when logged in, and also for validateToken and
                            // pushNotificationToken so those can work before login. The method is
                            // set again with the original verb and body.
                            requestBuilder.header(Constants.X_AUTH_TOKEN, CorePrefsUtil.getXAuthToken()).method(
                                    originalRequest.method(), originalRequest.body());

                            // Matches only URLs whose path ends in "stories", such as the plain
                            // stories listing, not stories/current.
                            if (url.endsWith("stories")) {
                                requestBuilder.header("Content-Type", "application/json").build();
                            }

                            response = chain.proceed(requestBuilder.build());

                            // Update only when (1) successful and (2)
                            // validateToken or password
                            if (response.isSuccessful()
                                    && (url.endsWith("validateToken") || url.endsWith("password"))) {
                                updateHeader(response);
                            }
                        }
                        // CASE #3
                        else {
                            // Proceed with the request
                            response = chain.proceed(requestBuilder.build());

                            // Headers from fbLogin or googleLogin
                            if (response.isSuccessful()) {
                                // This branch serves calls made without login, such as login,
                                // fbLogin or googleLogin, and it stores the token any of them
                                // returns.
                                updateHeader(response);
                            }
                        }
                    } catch (ConnectException e) {
                        // No internet
                        EventBus.getDefault().post(
                                new OnBackendErrorEvent(OnBackendErrorEvent.Service.Unknown, instance.context
                                        .getString(R.string.connection_error)));
                        // The exception is rethrown after the event so that the Call itself still
                        // fails.
                        throw e;
                    } catch (Exception e) {
                        // Other error
                        EventBus.getDefault().post(
                                new OnBackendErrorEvent(OnBackendErrorEvent.Service.Unknown, instance.context
                                        .getString(R.string.error_backend_unknown)));
                        throw e;
                    }

                    return response;
                }

                private void updateHeader(Response response) {
                    String token = response.header(Constants.X_AUTH_TOKEN);

                    // An absent or empty header leaves the stored token unchanged.
                    if (token != null && token.length() > 0) {
                        CorePrefsUtil.setXAuthToken(token);
                    }
                }
            });

            // The base URL is read once here; changing the system property later has no effect on
            // this cached instance.
            retrofit = new Retrofit.Builder()
                    .baseUrl(endPoint)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClientBuilder.build()).build();
        }

        return retrofit;
    }

    public static OkHttpClient.Builder getOkHttpClientBuilder() {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // All three timeouts use the same number of seconds.
        okHttpClientBuilder.connectTimeout(Constants.CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(Constants.CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(Constants.CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        return okHttpClientBuilder;
    }

    public static RestService getRestService() {
        if (restService == null) {
            // NOTE: Check if we are running a Robolectric unit test
            restService = CoreUtils.isRoboUnitTest() ? new MockRestService() : getRetrofit().create(
                    RestService.class);
        }

        return restService;
    }

    public static void removeServices() {
        // Only the service is cleared; the cached Retrofit object stays, so the next
        // getRestService builds a new proxy with the same client and base URL.
        restService = null;
    }

    public static String getBaseUrl() {
        if (baseUrl == null) {
            // The garvolin.backendUrl system property overrides the default endpoint, but only if
            // it is set before the first read, since the result is cached.
            baseUrl = System.getProperty("garvolin.backendUrl", "https://api.backend.example");
        }

        return baseUrl;
    }
}
