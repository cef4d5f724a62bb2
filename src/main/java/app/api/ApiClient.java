/*
 * Builds the HTTP plumbing shared by the app's API layer: a cached Retrofit instance with fixed
 * timeouts and text/Gson converters, a lazily made Gson, and helpers that wrap JSON objects, plain
 * values and image files into OkHttp request bodies and multipart parts. getRetrofit and
 * setBaseUrl share the one static Retrofit field, so whichever ran last decides the base URL every
 * later getRetrofit caller receives. The body helpers produce the argument types that the service
 * interface's methods take.
 */
package app.api;

import android.content.Context;

import com.alianzago.user.R;
import com.google.gson.Gson;

import retrofit2.Retrofit;

import java.io.File;
import java.util.concurrent.TimeUnit;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.converter.gson.GsonConverterFactory;

import utils.ErrorLogger;
import utils.ServerConfig;

public class ApiClient {

    /**
     * Log tag passed to ErrorLogger when building an image part fails.
     */
    public static final String tag = "a";
    /**
     * Media type given to every body built by jsonBody and textBody.
     */
    private static final MediaType multipartMediaType = MediaType.parse("multipart/form-data");
    /**
     * Type for file parts built by createImagePart. It is public and not final, so any code can
     * reassign it before parts are built.
     */
    public static MediaType placeholderMediaType = MediaType.parse("placeholder/*");

    /**
     * Shared instance: created on first getRetrofit call, or replaced by setBaseUrl. Once set it
     * is never rebuilt by getRetrofit.
     */
    private static Retrofit retrofit = null;

    private static Gson gson = null;

    /**
     * Creates the client only when the field is still null. Scalars is registered first, so String
     * and primitive bodies or responses are handled as plain text, and every other type falls
     * through to Gson.
     */
    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(50, TimeUnit.SECONDS)
                    .writeTimeout(50, TimeUnit.SECONDS)
                    .build();

            // Retrofit requires the base URL to end in "/", or build throws
            // IllegalArgumentException.
            retrofit = new Retrofit.Builder()
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(ServerConfig.BASE_URL)
                    .build();
        }
        return retrofit;
    }

    /**
     * A separate lazily made Gson. It is not the one GsonConverterFactory.create() builds for the
     * Retrofit converters.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * The JSON text from toString becomes the body content as is.
     */
    public static RequestBody jsonBody(JSONObject jsonObject) {
        String stringObject = jsonObject.toString();
        return RequestBody.create(multipartMediaType, stringObject);
    }

    /**
     * The part's file name is the app_name string resource, not the file's own name. The file is
     * read only when the request body is written.
     */
    public static MultipartBody.Part createImagePart(Context context, String imagePath, String paramName) {
        File imageFile = null;
        // A null imagePath throws here. It is logged and no part is returned, so the request goes
        // without the file.
        try {
            imageFile = new File(imagePath);
        } catch (NullPointerException e) {
            ErrorLogger.handleException(tag, e);
            return null;
        }
        // OkHttp does not open the file here. A missing or unreadable path fails later, when the
        // request is sent.
        RequestBody fileBody = RequestBody.create(ApiClient.placeholderMediaType, imageFile);
        return MultipartBody.Part.createFormData(paramName, context.getResources().getString(R.string.app_name), fileBody);
    }

    /**
     * Writes the static field from an instance method, so every later getRetrofit call returns
     * this instance.
     */
    public void setBaseUrl(String url) {
        retrofit = buildRetrofit(url);
    }

    /**
     * Returns a new instance without storing it; only setBaseUrl caches the result.
     */
    public Retrofit buildRetrofit(String url) {
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS)
                .build();

        // The same converters as getRetrofit, so an instance set by setBaseUrl serves its callers alike.
        return new Retrofit.Builder()
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .build();
    }

    /**
     * String.valueOf gives "null" for a null argument and "5" for the Integer 5, so a value is
     * never left out.
     */
    public static RequestBody textBody(Object text) {
        return RequestBody.create(multipartMediaType, String.valueOf(text));
    }
}
