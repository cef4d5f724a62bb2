package app.api;

import android.content.Context;

import com.alianzago.user.R;
import com.google.gson.f_2;

import iv.u_2;

import java.io.File;
import java.util.concurrent.TimeUnit;

import kv.k_2;

import lq.c0_2;
import lq.x_2;
import lq.y_2;
import lq.z_2;

import org.json.JSONObject;

import utils.ErrorLogger;
import utils.ServerConfig;

public class ApiClient {

    public static final String tag = "a";
    private static final x_2 multipartMediaType = x_2.g("multipart/form-data");
    public static x_2 placeholderMediaType = x_2.g("placeholder/*");

    private static u_2 retrofit = null;

    private static f_2 gson = null;

    /**
     * Built on the first call and kept in the static field. Later calls return that same instance
     * until setBaseUrl replaces it.
     */
    public static u_2 getRetrofit() {
        if (retrofit == null) {
            z_2 client = new z_2()
                    .F()
                    .b(60, TimeUnit.SECONDS)
                    .K(50, TimeUnit.SECONDS)
                    .R(50, TimeUnit.SECONDS)
                    .a();

            retrofit = new u_2.b_2()
                    .f(client)
                    .a(k_2.f())
                    .a(jv.a_2.f())
                    .b(ServerConfig.BASE_URL)
                    .d();
        }
        return retrofit;
    }

    public static f_2 getGson() {
        if (gson == null) {
            gson = new f_2();
        }
        return gson;
    }

    public static c0_2 jsonBody(JSONObject jsonObject) {
        String stringObject = jsonObject.toString();
        return c0_2.e(multipartMediaType, stringObject);
    }

    public static y_2.c_2 createImagePart(Context context, String imagePath, String paramName) {
        File imageFile = null;
        // A null imagePath throws here. It is only logged, so imageFile stays null when the body
        // below is built.
        try {
            imageFile = new File(imagePath);
        } catch (NullPointerException e) {
            ErrorLogger.logException(tag, e);
        }
        c0_2 fileBody = c0_2.d(ApiClient.placeholderMediaType, imageFile);
        // The part's file name is always the app_name string, never the name of the file itself.
        return y_2.c_2.b(paramName, context.getResources().getString(R.string.app_name), fileBody);
    }

    public void setBaseUrl(String url) {
        // This replaces the shared static field, so every later getRetrofit caller gets the
        // instance built for url.
        retrofit = buildRetrofit(url);
    }

    public u_2 buildRetrofit(String url) {
        z_2 client = new z_2()
                .F()
                .b(60, TimeUnit.SECONDS)
                .K(50, TimeUnit.SECONDS)
                .R(50, TimeUnit.SECONDS)
                .a();

        // Only jv.a_2.f() is registered here, while getRetrofit also registers k_2.f(), so the two
        // builds differ.
        return new u_2.b_2()
                .f(client)
                .a(jv.a_2.f())
                .b(url)
                .d();
    }

    /**
     * String.valueOf turns 42 into "42" and a null argument into the four-character text "null".
     */
    public static c0_2 textBody(Object text) {
        return c0_2.e(multipartMediaType, String.valueOf(text));
    }
}
