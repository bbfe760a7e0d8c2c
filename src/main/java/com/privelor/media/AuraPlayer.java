/*
 * Builds ExoPlayer instances whose media requests pass through one shared on-disk LRU cache before
 * reaching the network. create() chains the player's media source factory to CacheDataSource, then
 * DefaultDataSource, then OkHttp. The cache is created lazily and kept in a static field for the
 * whole process, so every player reads and writes the same directory.
 */
package com.privelor.media;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.privelor.api.ApiClient;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Construction des ExoPlayer de l'app. CacheDataSource (LRU 100 Mo) sert
 * les segments deja lus depuis le disque.
 */
public final class AuraPlayer {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; beyond that, the evictor removes the least recently
     * used cache spans.
     */
    private static final long CACHE_BYTES = 100L * 1024 * 1024; // 100 Mo
    /**
     * One instance per process: Media3's SimpleCache locks its folder, so a second instance on the
     * same directory would fail.
     */
    private static SimpleCache simpleCache;

    private AuraPlayer() {}

    /**
     * synchronized so that two threads calling create() at the same time cannot both see null and
     * build two caches on one folder.
     */
    private static synchronized SimpleCache getCache(Context ctx) {
        if (simpleCache == null) {
            // Uses the application context so that the cache, which is never released here, does
            // not hold an Activity.
            File cacheDir = new File(ctx.getApplicationContext().getCacheDir(), "aura_video_cache");
            LeastRecentlyUsedCacheEvictor evictor =
                    new LeastRecentlyUsedCacheEvictor(CACHE_BYTES);
            StandaloneDatabaseProvider dbProvider =
                    new StandaloneDatabaseProvider(ctx.getApplicationContext());
            simpleCache = new SimpleCache(cacheDir, evictor, dbProvider);
        }
        return simpleCache;
    }

    /** Client HTTP de l'app, avec la validation TLS par defaut de la plateforme. */
    private static OkHttpClient mediaClient() {
        // Picks the first X509TrustManager from the platform's default factory, which is
        // initialised with the default KeyStore through the null argument, and uses it to build a
        // TLS socket factory for the client.
        try {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager tm = null;
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    tm = (X509TrustManager) t;
                    break;
                }
            }
            if (tm == null) throw new IllegalStateException("No X509TrustManager");
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{tm}, null);
            return ApiClient.sharedMediaClient().newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory(), tm)
                    .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    .build();
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked so callers of create() need not handle checked security
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** ExoPlayer avec cache video partage et client HTTP de l'app. */
    public static ExoPlayer create(Context ctx) {
        // Each call returns a new player; the caller owns it and must release it.
        Context appCtx = ctx.getApplicationContext();
        OkHttpDataSource.Factory http = new OkHttpDataSource.Factory(mediaClient())
                .setUserAgent("Aura/1.0");
        // DefaultDataSource resolves local URIs (file, asset, content) itself and hands only
        // network URIs to the OkHttp factory.
        DefaultDataSource.Factory defaultData = new DefaultDataSource.Factory(appCtx, http);
        CacheDataSource.Factory cacheData = new CacheDataSource.Factory()
                .setCache(getCache(appCtx))
                .setUpstreamDataSourceFactory(defaultData)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        return new ExoPlayer.Builder(appCtx)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(appCtx)
                        .setDataSourceFactory(cacheData))
                .build();
    }
}
