/*
 * Lets screens that look up resources by a name starting with '@' load under Robolectric, by
 * shadowing Resources.getIdentifier. The shadow only rewrites the name. The lookup itself still
 * runs in the framework's own implementation, reached through a reflector.
 */
package com.brileno.netplaytv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix for Robolectric, set in robolectric.properties: Android's getIdentifier accepts a name
 * with a leading '@' ("@drawable/ion", as IrWindow and HdWindow ask), Robolectric's resource table
 * does not. This drops the '@' and hands on to the real method.
 */
@Implements(Resources.class)
public class AtNameResources extends ShadowResources {
    @RealObject
    private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // Only one leading '@' is removed, and a null name fails in startsWith.
        return reflector(ResourcesReflector.class, resources)
                .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
