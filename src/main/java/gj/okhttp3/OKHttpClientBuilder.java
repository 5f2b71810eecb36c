package gj.okhttp3;

import okhttp3.OkHttpClient;

/**
 * Hands out the builder that every OkHttp client of the app starts from.
 */
public class OKHttpClientBuilder {
    public static OkHttpClient.Builder buildOKHttpClient() {
        return new OkHttpClient.Builder();
    }
}
