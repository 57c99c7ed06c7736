/*
 * Extends Robolectric's Android instrumentation setup so that the sandbox leaves the
 * org.apache.http package to the ordinary class path.
 */
package com.qihoo.appstore.dllib.core;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * A Robolectric plugin (listed in META-INF/services): android-all holds a few old
 * org.apache.http classes that Robolectric would load before httpclient 4.5's (https and
 * connect timeouts then fail); the host takes that package from the class path instead.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {

    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // The base configuration runs first, so the package exclusion is added on top of the
        // default Android rules.
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
