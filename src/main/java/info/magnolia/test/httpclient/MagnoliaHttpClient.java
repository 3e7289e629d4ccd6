package info.magnolia.test.httpclient;

import info.magnolia.test.selenium.pageobjects.User;
import info.magnolia.test.setup.Instance;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Light-weight wrapper around {@link OkHttpClient}.
 *
 * <p>Default instance is set to {@link Instance#DIRECT_AUTHOR} while default user is {@code null}.</p>
 * <p>Here is an example of typical usage to serve a picture:</p>
 * <pre>{@code
 * public class HttpClientTest {
 *
 *   @Test
 *   void checkImageAndDimension(MagnoliaHttpClient mgnlClient) throws Exception {
 *
 *      MagnoliaHttpClient client = mgnlClient
 *              .instance(Instance.DIRECT_PUBLIC)
 *              .path("jcr-resources/dam/public/company/employee/chuck-norris/20121212_chuck-norris_0002.jpg/renditions/original")
 *              .user(Users.USER_MGNL_SIMPLE);
 *      Request request = client.build();
 *
 *      ImageResponse imageResponse = client.getImageResponse(request);
 *      Assert.notNull(imageResponse);
 *
 *      ResponseBody body = imageResponse.body();
 *      Assert.notNull(body);
 *
 *      Dimension dim = imageResponse.dimension();
 *      Assert.notNull(dim);
 *      assertThat(dim.height, is(1066));
 *      assertThat(dim.width, is(800));
 *
 *   }
 * }
 * }
 * </pre>
 */
public class MagnoliaHttpClient {
    /**
     * Both the client and the request builder are created lazily and reused for the lifetime of
     * this object.
     */
    private OkHttpClient client;
    private Request.Builder requestBuilder;
    private Instance instance = Instance.DIRECT_AUTHOR;
    private String path = "/";
    private User user;

    /**
     * Instances are obtained by parameter injection through HttpClientSupport in this package.
     */
    protected MagnoliaHttpClient() {
    }

    public MagnoliaHttpClient instance(Instance instance) {
        this.instance = instance;
        return this;
    }

    public MagnoliaHttpClient path(String path) {
        this.path = path;
        return this;
    }

    public MagnoliaHttpClient user(User user) {
        this.user = user;
        return this;
    }

    public Request.Builder getRequestBuilder() {
        if (requestBuilder == null) {
            requestBuilder = new Request.Builder();
        }
        return requestBuilder;
    }

    public OkHttpClient okHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * The builder persists between calls. The Authorization header and the URL are replaced each time.
     */
    public Request build() {
        if (user != null) {
            getRequestBuilder().header("Authorization", Credentials.basic(user.getUserName(), user.getPassword()));
        }
        // The path is resolved by the instance. The defaults are DIRECT_AUTHOR and "/".
        String requestUri = instance.getURL(path);
        return getRequestBuilder().url(requestUri).build();
    }

    /**
     * The caller owns the returned Response and must close it, as OkHttp requires.
     */
    public Response get(Request request) throws IOException {
        return okHttpClient().newCall(request).execute();
    }

    public ImageResponse getImageResponse(Request request) throws Exception {
        // The response is wrapped as is and stays open until the caller closes its body.
        return new ImageResponse(get(request));
    }

}
