package com.brileno.netplaytv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/**
 * What the tests share: the app, a wait that keeps the main looper running, a signed EULA, and a
 * way into a screen's fields (to begin behind the licence check, which always refuses).
 */
public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the supplier gives a value that is not null or false (10 s). */
    public static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        return null;
    }

    /** As EulaActivity's Accept stores it. */
    public static void signEula() {
        Context c = app();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("eulaSigned", 1)
                .putInt("kibitz", DeviceUtils.sumDigits(DeviceUtils.getDeviceGuid("eth0", c))).commit();
    }

    /** Sink 5 with the VMM on this machine, as a VMMIP command leaves them. */
    public static void pointAtVmm() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("VmmIP", "127.0.0.1")
                .putInt("VmmSinknum", 5).commit();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
