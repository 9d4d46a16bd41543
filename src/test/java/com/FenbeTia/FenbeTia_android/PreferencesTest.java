/*
 * Tests two Kotlin helpers from Java. isAppUpdated returns true only the first time it is called
 * for each installed version code. The Preference property delegate stores Long, Int, Float,
 * String and Boolean values in the SharedPreferences file "default", under the name it was given.
 * It rejects any other type with IllegalArgumentException on both read and write. The delegate
 * methods are called directly, with a null owner and a proxy property.
 */
package com.FenbeTia.FenbeTia_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.FenbeTia.FenbeTia_android.extensionfunctions.ExtensionFunctionsKt;
import com.FenbeTia.FenbeTia_android.extensionfunctions.Preference;

import java.lang.reflect.Proxy;

import kotlin.reflect.KProperty;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PreferencesTest extends AppTest {

    @Test
    public void appCountsAsUpdatedOncePerVersion() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ExtensionFunctionsKt.isAppUpdated(context));
        // A second call for the same version must be false, so the version is recorded by the
        // first call.
        assertFalse(ExtensionFunctionsKt.isAppUpdated(context));
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Bumps the installed version code by one, which must count as a new update exactly once.
        installed.setLongVersionCode(installed.getLongVersionCode() + 1);
        assertTrue(ExtensionFunctionsKt.isAppUpdated(context));
        assertFalse(ExtensionFunctionsKt.isAppUpdated(context));
    }

    @Test
    public void preferenceDelegateKeepsItsFiveTypesAndRefusesOthers() {
        Context context = RuntimeEnvironment.getApplication();
        // Every method of this proxy property returns null, so the delegate must get the storage
        // key from its own name argument, not from the property.
        KProperty<?> property = (KProperty<?>) Proxy.newProxyInstance(KProperty.class.getClassLoader(),
                new Class<?>[] {KProperty.class}, (proxy, method, args) -> null);
        Object[][] defaultAndValue = {{1L, 2L}, {1, 2}, {1f, 2f}, {"a", "b"}, {false, true}};
        for (Object[] values : defaultAndValue) {
            // The boxed class name is the key: Long, Integer, Float, String and Boolean.
            String name = values[0].getClass().getSimpleName();
            Preference<Object> preference = new Preference<>(context, name, values[0]);
            // Before anything is stored, the default value is returned.
            assertEquals(values[0], preference.getValue(null, property));
            preference.setValue(null, property, values[1]);
            // A new delegate with the same name reads the stored value, so it is persisted and not
            // only held in the instance.
            assertEquals(values[1], new Preference<>(context, name, values[0]).getValue(null, property));
            // Checks the raw preferences file, so the value is stored under that exact key with
            // its own type.
            assertEquals(values[1], context.getSharedPreferences("default", Context.MODE_PRIVATE).getAll().get(name));
        }

        // Double is not one of the five types: both reads and writes must throw.
        Preference<Object> other = new Preference<>(context, "Double", 1.0);
        assertThrows(IllegalArgumentException.class, () -> other.getValue(null, property));
        assertThrows(IllegalArgumentException.class, () -> other.setValue(null, property, 2.0));
    }
}
