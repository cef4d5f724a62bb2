/*
 * Robolectric tests of ApiClient against the shared test backend. They cover a JSON endpoint
 * reached through the static getRetrofit and parsed into IsSuccessResponse, and a raw-body
 * endpoint on an instance's buildRetrofit pointed at the backend's googleBaseUrl. They also check
 * that the Retrofit behind getRetrofit, after setBaseUrl on a fresh instance, converts a
 * plain-text body to String, and check the headers and content type of createImagePart.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alianzago.user.R;
import com.jalnoria.eber.models.responsemodels.IsSuccessResponse;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;
import testsupport.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void jsonEndpointThroughGetRetrofitParsesTheModel() throws Exception {
        // The backend is obtained before the request, but its URL is not passed: getRetrofit
        // reaches it through the client's own base URL.
        TestBackend.get();
        JSONObject body = new JSONObject().put("phone", "0000000000").put("country_phone_code", "+1")
                .put("password", "whatever");
        Response<IsSuccessResponse> response = ApiClient.getRetrofit().create(ApiService.class)
                .updatePassword(ApiClient.jsonBody(body)).execute();
        // The reply parses into a model whose success flag is false and whose error code is
        // carried through as given.
        assertFalse(response.body().isSuccess());
        assertEquals(502, response.body().getErrorCode());
    }

    @Test
    public void mapEndpointThroughBuildRetrofitReturnsTheRawBody() throws Exception {
        String url = TestBackend.get().googleBaseUrl();
        Map<String, String> options = new HashMap<>();
        options.put("origins", "22.3039,70.8022");
        options.put("destinations", "22.2916,70.7932");
        // body() is a raw ResponseBody, so string() reads it once as text and org.json does the
        // parsing here.
        String json = new ApiClient().buildRetrofit(url).create(ApiService.class)
                .getDistanceMatrix(options).execute().body().string();
        JSONObject element = new JSONObject(json).getJSONArray("rows").getJSONObject(0)
                .getJSONArray("elements").getJSONObject(0);
        assertEquals("OK", element.getString("status"));
        assertTrue(element.getJSONObject("distance").getInt("value") > 0);
    }

    @Test
    public void anInstanceSetBySetBaseUrlReadsPlainTextAsGetRetrofitDoes() throws Exception {
        // The instance is discarded; the assertion reads the static getRetrofit, so the base URL
        // set here must reach the shared Retrofit.
        new ApiClient().setBaseUrl(TestBackend.get().baseUrl());
        // A body with a null media type still converts to the same String.
        assertEquals("plain text", ApiClient.getRetrofit().responseBodyConverter(String.class, new Annotation[0])
                .convert(ResponseBody.create(null, "plain text")));
    }

    @Test
    public void imagePartIsNamedAfterTheApp() {
        String appName = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        MultipartBody.Part part = ApiClient.createImagePart(RuntimeEnvironment.getApplication(),
                "/tmp/picture.jpg", "picture_data");
        // The filename is the app_name string, not the name of the file at the given path.
        assertEquals("form-data; name=\"picture_data\"; filename=\"" + appName + "\"",
                part.headers().get("Content-Disposition"));
        assertEquals("placeholder/*", part.body().contentType().toString());
    }
}
