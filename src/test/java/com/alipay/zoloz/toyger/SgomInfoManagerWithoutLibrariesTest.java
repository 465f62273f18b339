/*
 * Loads SgomInfoManager in an isolated class loader that sees only the main classes, Android and
 * fastjson. It checks that without the security libraries every call gives an empty or null result
 * instead of throwing. The reporter is a dynamic proxy built in that loader, because the IReport
 * type there differs from the one the test class sees.
 */
package com.alipay.zoloz.toyger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main classes, android-all and fastjson in a class loader without the stand-ins of stubs/.
 */
public class SgomInfoManagerWithoutLibrariesTest {
    @Test
    public void emptyResultsWithoutLibraries() throws Exception {
        // The platform class loader as parent keeps the test class path, and the libraries on it,
        // out of view.
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOf(SgomInfoManager.class), jarOf(TextUtils.class), jarOf(JSON.class)},
                ClassLoader.getPlatformClassLoader());
        Class<?> m = loader.loadClass(SgomInfoManager.class.getName());
        Class<?> ctx = loader.loadClass(Context.class.getName());
        Class<?> report = loader.loadClass(SgomInfoManager.IReport.class.getName());
        final List<String> exceptions = new ArrayList<>();
        Object reporter = Proxy.newProxyInstance(loader, new Class<?>[]{report}, (proxy, method, args) -> {
            // Only onException is recorded; returning null suits the interface's void methods.
            if (method.getName().equals("onException")) {
                exceptions.add(String.valueOf(args[0]));
            }
            return null;
        });
        m.getMethod("setContext", ctx, report).invoke(null, null, reporter);

        assertEquals("0", call(m, "initEnv"));
        // Exactly one exception is reported, and it names both device token client classes.
        assertEquals(1, exceptions.size());
        assertTrue(exceptions.get(0).contains("APDeviceTokenClient") && exceptions.get(0).contains("DeviceTokenClient"));
        // The cast passes null as the single argument instead of as the varargs array.
        assertNull(m.getMethod("getTokenResult", ctx).invoke(null, (Object) null));
        assertEquals("", m.getMethod("updateSgomInfo", int.class, Map.class).invoke(null, 1, null));
        assertEquals("", call(m, "getSecChannel"));
        assertEquals("", call(m, "getDeepSecVersion"));
        m.getMethod("initMFP", ctx).invoke(null, (Object) null);
        assertNull(call(m, "getMfpToken"));
        assertNull(call(m, "getMfpVersion"));
        // A second initEnv still gives "0".
        assertEquals("0", call(m, "initEnv"));
    }

    private static Object call(Class<?> c, String name) throws Exception {
        Method method = c.getMethod(name);
        return method.invoke(null);
    }

    private static URL jarOf(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }
}
