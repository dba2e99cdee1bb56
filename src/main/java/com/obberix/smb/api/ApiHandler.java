/*
 * Builds and holds one shared Retrofit client for the backend's REST endpoints. getService creates
 * it on first use, and initializeNewApiService rebuilds it for another base URL. Every request
 * passes through an interceptor that adds two token headers from static fields. A single Gson
 * instance converts every request and reply body, parsing dates in a fixed pattern and turning
 * JSON nulls into "" for String values through the nested factory and adapter. Each interface
 * method is asynchronous and reports to the Callback it is given.
 */
package com.obberix.smb.api;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.obberix.smb.api.models.ApiAuthenticationRefreshRequest;
import com.obberix.smb.api.models.ApiAuthenticationRequest;
import com.obberix.smb.api.models.ApiAuthenticationResponse;
import com.obberix.smb.api.models.ApiClientToken;
import com.obberix.smb.api.models.ApiCountry;
import com.obberix.smb.api.models.ApiManagedGroup;
import com.obberix.smb.api.models.ApiNotification;
import com.obberix.smb.api.models.ApiOpinionRequest;
import com.obberix.smb.api.models.ApiPaymentRequest;
import com.obberix.smb.api.models.ApiPaymentResponse;
import com.obberix.smb.api.models.ApiPlaylist;
import com.obberix.smb.api.models.ApiPublicPlaylistsResponse;
import com.obberix.smb.api.models.ApiReadNotification;
import com.obberix.smb.api.models.ApiScheduleBlock;
import com.obberix.smb.api.models.ApiScheduleBlockPlaylist;
import com.obberix.smb.api.models.ApiSignUpRequest;
import com.obberix.smb.api.models.ApiSignUpResponse;
import com.obberix.smb.api.models.ApiSong;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public class ApiHandler {

    /**
     * Endpoint that getService uses when it builds the service on first call; any other URL has to
     * go through initializeNewApiService directly.
     */
    public static final String ApiBaseUrl = "https://api.player-backend.example/";

    /**
     * Sent as the X-Auth-Token header on each request. The interceptor reads it per request, so a
     * new value applies to later calls without rebuilding the service. Until it is assigned, the
     * literal "notset" is sent.
     */
    public static String ApiAuthToken = "notset";
    /**
     * Sent the same way, as the X-Session header.
     */
    public static String ApiSessionToken = "notset";

    public interface SiffApiInterface {

        @POST("/api/v1/sessions")
        void authenticate(@Body ApiAuthenticationRequest request, Callback<ApiAuthenticationResponse> response);

        @PUT("/api/v1/sessions/refresh")
        void refreshAuthentication(@Body ApiAuthenticationRefreshRequest request, Callback<ApiAuthenticationResponse> response);

        @GET("/api/v1/collection/songs/")
        void getCollectionsSongsPagedSkipUserInfo(@Query("page") int page, @Query("per_page") int per_page, @Query("skip_user_info") boolean skip_user_info, Callback<ArrayList<ApiSong>> response);
        @GET("/api/v1/playlists/{id}/playlist_songs/")
        void getPlaylistSongsPaged(@Path("id") int id, @Query("page") int page, @Query("per_page") int per_page, @Query("shuffle_seed") float shuffle_seed, Callback<ArrayList<ApiSong>> response);

        @GET("/api/v1/managed_groups")
        void getManagedGroups(Callback<ArrayList<ApiManagedGroup>> response);
        @GET("/api/v1/managed_groups/{id}/schedule_blocks")
        void getManagedGroupScheduleBlocks(@Path("id") int id, Callback<ArrayList<ApiScheduleBlock>> response);
        @GET("/api/v1/playlists")
        void getUserPlaylists(Callback<ArrayList<ApiPlaylist>> response);
        @GET("/api/v1/playlists/public")
        void getPublicPlaylists(Callback<ApiPublicPlaylistsResponse> response);
        @GET("/api/v1/schedule_blocks")
        void getMasterScheduleBlocks(Callback<ArrayList<ApiScheduleBlock>> response);
        @GET("/api/v1/schedule_blocks/{id}/schedule_playlist")
        void getScheduleBlockPlaylist(@Path("id") int id, Callback<ApiScheduleBlockPlaylist> response);
        @GET("/api/v1/notifications")
        void getNotifications(Callback<ArrayList<ApiNotification>> response);
        @PUT("/api/v1/notifications/{id}")
        void setNotificationRead(@Path("id") int id, Callback<ApiReadNotification> response);
        /**
         * The reply is kept as a raw JsonElement rather than a model class; the DELETE below
         * clears the opinion for the same song id.
         */
        @PUT("/api/v1/opinions/songs/{song_id}")
        void setSongLikedOrDisliked(@Path("song_id") String song_id, @Body ApiOpinionRequest request, Callback<JsonElement> response);
        @DELETE("/api/v1/opinions/songs/{song_id}")
        void resetSongLikedOrDisliked(@Path("song_id") String song_id, Callback<JsonElement> response);
        @GET("/api/v1/countries")
        void getCountries(Callback<ArrayList<ApiCountry>> response);

        @POST("/api/v1/smb/signup")
        void signUp(@Body ApiSignUpRequest request, Callback<ApiSignUpResponse> response);

        @GET("/api/v1/payment/client_token")
        void getClientToken(Callback<ApiClientToken> response);
        @POST("/api/v1/smb/activate_payment")
        void activatePayment(@Body ApiPaymentRequest request, Callback<ApiPaymentResponse> response);

        @PUT("/api/v1/admin/users/{id}")
        void activateAccount(@Path("id") int id, Callback<ApiSignUpResponse> response);
    }

    /**
     * Null until initializeNewApiService first runs; each later call to it replaces the instance.
     */
    private static SiffApiInterface SiffApiService;

    /**
     * Both exclusion checks return false, so no field or class is skipped. Dates must match the
     * pattern, which has no zone part, e.g. 2016-05-01T09:30:00. The registered factory applies
     * the null-to-empty rule to every String value.
     */
    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory<String>())
            .create();

    private static final RequestInterceptor ApiRequestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("X-Auth-Token", ApiAuthToken);
            request.addHeader("X-Session", ApiSessionToken);
        }
    };

    /**
     * Both timeouts are 60 seconds, and BASIC logging records each request line and response
     * status. Calling this again replaces the shared service, so later getService calls use the
     * new URL.
     */
    public static void initializeNewApiService(String baseUrl)
    {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);

        SiffApiService =
                new RestAdapter.Builder()
                        .setEndpoint(baseUrl)
                        .setConverter(new GsonConverter(GSON))
                        .setRequestInterceptor(ApiRequestInterceptor)
                        .setClient(new OkClient(okHttpClient))
                        .setLogLevel(RestAdapter.LogLevel.BASIC)
                        .build().create(SiffApiInterface.class);
    }

    /**
     * Builds the service against ApiBaseUrl on first use, then returns the same instance on every
     * later call.
     */
    public static SiffApiInterface getService() {
        if (SiffApiService == null)
            initializeNewApiService(ApiBaseUrl);
        return SiffApiService;
    }

    // Makes Gson read JSON null strings as empty strings
    public static class NullStringToEmptyAdapterFactory<T> implements TypeAdapterFactory {
        /**
         * Returning null for non-String types lets Gson fall back to its other adapters, so only
         * String gets a StringAdapter.
         */
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<T> rawType = (Class<T>) type.getRawType();
            if (rawType != String.class) {
                return null;
            }
            return (TypeAdapter<T>) new StringAdapter();
        }
    }
    public static class StringAdapter extends TypeAdapter<String> {
        /**
         * A JSON null is consumed and returned as "", so a reply like {"name": null} leaves name
         * empty instead of null. nextString also returns numbers as their text.
         */
        public String read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return "";
            }
            return reader.nextString();
        }
        /**
         * Writing keeps null as JSON null, so the empty-string mapping applies only when reading.
         */
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }

}
