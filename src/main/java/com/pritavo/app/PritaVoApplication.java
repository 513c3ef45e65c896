/*
 * Sets up shared media caching for the whole app. It builds the image loader, with memory and disk
 * caches sized from DeviceSecurityManager's limit, and installs it as Coil's global loader at
 * startup. It also gives Coil the same configuration whenever Coil asks for a loader. Video reads
 * go through a single disk cache that is created on first request and then reused by every factory
 * handed out.
 */
package com.pritavo.app;

import android.app.Application;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import coil.Coil;
import coil.ImageLoader;
import coil.ImageLoaderFactory;
import coil.disk.DiskCache;
import coil.memory.MemoryCache;
import coil.request.CachePolicy;

import com.pritavo.app.data.DeviceSecurityManager;

import java.io.File;

import kotlin.io.FilesKt;

import kotlin.ranges.RangesKt;

public final class PritaVoApplication extends Application implements ImageLoaderFactory {
    /**
     * Stays null until the first call to getVideoCacheDataSourceFactory. Media3 allows only one
     * SimpleCache per folder, so this instance is kept and reused.
     */
    private SimpleCache videoCache;

    @Override
    public void onCreate() {
        super.onCreate();
        updateImageLoader();
    }

    @Override
    public ImageLoader newImageLoader() {
        return buildLoader();
    }

    public void updateImageLoader() {
        // Each call reads the cache limit again. Call it after the limit changes so the disk cache
        // size follows.
        Coil.setImageLoader(buildLoader());
    }

    /**
     * Lazily creates the shared video disk cache (150 MB, LRU-evicted) and returns a data
     * source factory that reads through it, falling back to the network.
     */
    public synchronized CacheDataSource.Factory getVideoCacheDataSourceFactory() {
        // The synchronized method lets only one thread create the cache, even when callers race.
        if (videoCache == null) {
            videoCache = new SimpleCache(
                    new File(getCacheDir(), "video_cache"),
                    new LeastRecentlyUsedCacheEvictor(150L * 1024 * 1024),
                    new StandaloneDatabaseProvider(this)
            );
        }

        // Each call returns a new factory backed by the same cache. After a cache error, a read
        // skips the cache and uses the network.
        return new CacheDataSource.Factory()
                .setCache(videoCache)
                .setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    private ImageLoader buildLoader() {
        DeviceSecurityManager security = new DeviceSecurityManager(this);
        // The limit is clamped before it is scaled. For example, 64 becomes 128, which is
        // 134217728 bytes, and 5000 becomes 4096, which is 4294967296 bytes. Multiplying by 1024L
        // makes the maths long, which avoids int overflow at 4096.
        long cacheBytes = RangesKt.coerceIn(security.getCacheLimitMb(), 128, 4096) * 1024L * 1024L;
        // The caches are built lazily by the lambdas. With respectCacheHeaders(false), cached
        // images are reused whatever the HTTP cache headers say.
        return new ImageLoader.Builder(this)
                .memoryCache(() -> new MemoryCache.Builder(this)
                        .maxSizePercent(0.25)
                        .build())
                .diskCache(() -> new DiskCache.Builder()
                        .directory(FilesKt.resolve(getCacheDir(), "image_cache"))
                        .maxSizeBytes(cacheBytes)
                        .build())
                .diskCachePolicy(CachePolicy.ENABLED)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .respectCacheHeaders(false)
                .crossfade(true)
                .build();
    }
}
