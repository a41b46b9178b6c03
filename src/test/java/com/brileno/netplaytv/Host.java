/*
 * Shared helpers the tests call to reach the app, wait on background work, and seed stored state
 * before a screen starts. The seeding helpers write the same preference keys and source tables
 * that the app's own flows leave, so a screen built afterwards behaves as on a configured device.
 * They commit synchronously, so the data is in place before the next step. field and setField read
 * and write private members by reflection.
 */
package com.brileno.netplaytv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
            // Idling on each pass lets callbacks that background threads post to the main thread
            // run. The 10 ms sleep gives threads such as FakeVmm's time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // A Boolean supplier therefore waits for true, while any other non-null value, even 0,
            // counts as ready.
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so the return below is never reached.
        fail("timed out");
        return null;
    }

    /** As EulaActivity's Accept stores it. */
    public static void signEula() {
        Context c = app();
        // kibitz is derived from the eth0 device GUID through DeviceUtils.sumDigits, next to the
        // signed flag.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("eulaSigned", 1)
                .putInt("kibitz", DeviceUtils.sumDigits(DeviceUtils.getDeviceGuid("eth0", c))).commit();
    }

    /** Sink 5 with the VMM on this machine, as a VMMIP command leaves them. */
    public static void pointAtVmm() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("VmmIP", "127.0.0.1")
                .putInt("VmmSinknum", 5).commit();
    }

    /**
     * Source tables as a sync leaves them: names, masks (true hides), icons (12 is a channel
     * source) and IR key lists (a "1" marks IR); no stream URLs.
     */
    public static void syncSources(List<String> names, List<Boolean> masks, List<Integer> icons, List<String> irLists) {
        SourceConfig config = new SourceConfig(app());
        config.putStringList("sourceName", new ArrayList<>(names));
        config.putBooleanList("sourceMask", new ArrayList<>(masks));
        config.putIntegerList("sourceIcon", new ArrayList<>(icons));
        // The screens read a source's URL at its source number, one row past its own.
        config.putStringList("urls", new ArrayList<>(Collections.nCopies(names.size() + 1, "")));
        // With two names, both URL lists get three rows: empty strings and false.
        config.putBooleanList("urlsStream", new ArrayList<>(Collections.nCopies(names.size() + 1, false)));
        config.putStringList("sourceIRlist", new ArrayList<>(irLists));
        ArrayList<Boolean> ir = new ArrayList<>();
        // sourceIR is derived from each IR list: "0" gives false, and a list holding any "1" gives
        // true.
        for (String keys : irLists)
            ir.add(keys.contains("1"));
        config.putBooleanList("sourceIR", ir);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, so a field declared in a
            // superclass is not found and surfaces as a RuntimeException.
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
