/*
 * Builds an OkHttp client that answers server authentication challenges with HTTP digest or basic
 * authentication, using one username and password. A shared cache links the authenticator, which
 * records what answered a challenge, to an interceptor that reuses it on later requests.
 */
package net.brimeza;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.OkHttpClient;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthClient {
    public OkHttpClient client;

    /**
     * Written by CachingAuthenticatorDecorator after a successful challenge and read by
     * AuthenticationCacheInterceptor. Both must get this same map, and a concurrent map allows
     * parallel calls.
     */
    private final Map<String, CachingAuthenticator> cache = new ConcurrentHashMap<String, CachingAuthenticator>();

    public AuthClient(String name, String passwd) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException{

        OkHttpClient.Builder builder=new OkHttpClient.Builder();

        //auth
        Credentials credentials = new Credentials(name, passwd);
        BasicAuthenticator basicAuthHandler = new BasicAuthenticator(credentials);
        DigestAuthenticator digestAuthHandler = new DigestAuthenticator(credentials);

        DispatchingAuthenticator.Builder registryBuilder = new DispatchingAuthenticator.Builder();
        // The dispatcher picks a handler by the scheme the server names in its challenge. Both
        // handlers share the same credentials.
        registryBuilder.with("digest", digestAuthHandler);
        registryBuilder.with("basic", basicAuthHandler);
        DispatchingAuthenticator registry =  registryBuilder.build();

        builder.authenticator(new CachingAuthenticatorDecorator(registry, cache));
        builder.addInterceptor(new AuthenticationCacheInterceptor(cache));

        // The client is built once here. Later calls go through this field.
        client=builder.build();

    }
}
