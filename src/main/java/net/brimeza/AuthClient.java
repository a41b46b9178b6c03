package net.brimeza;

import net.http.auth.AuthInterceptor;
import net.http.auth.AuthSchemeRegistry;
import net.http.auth.CacheAuthHandler;
import net.http.auth.basic.BasicHandler;
import net.http.auth.digest.AuthState;
import net.http.auth.digest.Credentials;
import net.http.auth.digest.DigestHandler;

import transport.HttpClient;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthClient {
    public HttpClient client;

    /**
     * This one map is passed to both the interceptor and the cache handler, so auth state stored
     * through either is visible to the other. ConcurrentHashMap rejects null keys and values.
     */
    private final Map<String, AuthState> cache = new ConcurrentHashMap<String, AuthState>();

    public AuthClient(String name, String passwd) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException{

        HttpClient.ClientBuilder builder=new HttpClient.ClientBuilder();

        //auth
        Credentials credentials = new Credentials(name, passwd);
        BasicHandler basicAuthHandler = new BasicHandler(credentials);
        // Both handlers share a single Credentials instance built from the constructor arguments.
        DigestHandler digestAuthHandler = new DigestHandler(credentials);

        AuthSchemeRegistry.Builder registryBuilder = new AuthSchemeRegistry.Builder();
        // Scheme names are registered in lowercase. The registry is immutable once built.
        registryBuilder.register("digest", digestAuthHandler);
        registryBuilder.register("basic", basicAuthHandler);
        AuthSchemeRegistry registry =  registryBuilder.build();

        builder.setAuthInterceptor(new AuthInterceptor(registry, cache));
        builder.setCacheHandler(new CacheAuthHandler(cache));

        client=builder.build();

    }
}
