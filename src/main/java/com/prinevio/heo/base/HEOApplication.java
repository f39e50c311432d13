/*
 * Sets up the process once before any activity runs: crash reporting through Fabric, a static
 * application context, the shared ImageLoader with default display options, and push messaging
 * through JPush. getContext returns that context only after onCreate has run.
 */
package com.prinevio.heo.base;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.crashlytics.android.Crashlytics;
import com.prinevio.heo.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

public class HEOApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        HEOApplication.context = getApplicationContext();

        // ImageLoader requests without their own options show icon_placeholder while loading, for
        // an empty URI and on failure, and cache in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.mipmap.icon_placeholder)
                .showImageForEmptyUri(R.mipmap.icon_placeholder)
                .showImageOnFail(R.mipmap.icon_placeholder)
                .build();

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build();

        // Must run before any ImageLoader use, such as BaseActivity.blurImage.
        ImageLoader.getInstance().init(imageLoaderConfiguration);

        JPushInterface.init(this);

    }

    public static Context getContext(){
        return HEOApplication.context;
    }
}
