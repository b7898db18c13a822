/*
 * Host set-up for the stand-ins, not part of the app: Robolectric's sandbox class loader, which
 * otherwise prefers android-all's copy of a class, defines the stand-in LockPatternUtils from the
 * test class path. Named in META-INF/services so that Robolectric takes it.
 */
package com.motorola.deviceauthenticator.host;

import java.io.InputStream;
import javax.inject.Named;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;

public class LockPatternUtilsClassLoader extends AndroidSandbox.SdkSandboxClassLoader {
    private static final String STAND_IN = "com.android.internal.widget.LockPatternUtils";

    public LockPatternUtilsClassLoader(InstrumentationConfiguration config,
            @Named("runtimeSdk") Sdk runtimeSdk, ClassInstrumentor classInstrumentor) {
        super(config, runtimeSdk, classInstrumentor);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!STAND_IN.equals(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    loaded = defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return loaded;
        }
    }
}
