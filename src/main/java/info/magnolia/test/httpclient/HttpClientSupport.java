/*
 * JUnit 5 parameter resolver that supplies MagnoliaHttpClient arguments to tests. Only that exact
 * declared type is accepted; the client is looked up in the extension store and created on first
 * use, so repeated resolutions in the same store and namespace return the same client, along with
 * any instance, path and user already set on it.
 */
package info.magnolia.test.httpclient;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * Support for e.g. tests that use JUnit5 parameter injection.
 */
public class HttpClientSupport implements Extension, ParameterResolver {

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        return MagnoliaHttpClient.class.equals(parameterContext.getParameter().getType());
    }
    
    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        return getStore(extensionContext).getOrComputeIfAbsent(OkHttpClient.class.getSimpleName(), (k) -> new MagnoliaHttpClient());
    }

    private ExtensionContext.Store getStore(ExtensionContext context) {
        // The namespace pairs the client class with the optional test instance, so each test
        // instance gets its own client.
        return context.getStore(ExtensionContext.Namespace.create(MagnoliaHttpClient.class, context.getTestInstance()));
    }
}
