/*
 * Robolectric tests of the crash reporter. Each test resets the handler singleton, points uploads
 * at a local CrashCollector and sets the project and version info. It then checks the fields and
 * file of each report the collector receives. One test covers the manual posting calls, the other
 * an uncaught exception on a worker thread.
 */
package com.netease.crashhunter;

import static org.junit.Assert.*;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.MyCrashCallBack;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrashHunter4U3DTest {
    private CrashCollector collector;
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void setUp() throws Exception {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing sInstance makes the next start() build a fresh handler instead of reusing one
        // from an earlier test.
        ReflectionHelpers.setStaticField(AndroidCrashHandler.class, "sInstance", null);
        collector = new CrashCollector();
        CrashHunter4U3D.setUrl(collector.url());
        CrashHunter4U3D.setProjectInfo("p1", "k1");
        CrashHunter4U3D.setVersion("1.2", "345");
    }

    @After
    public void tearDown() {
        // start() installs a process-wide default handler, so the saved one is put back to keep it
        // out of later tests.
        Thread.setDefaultUncaughtExceptionHandler(saved);
        collector.close();
    }

    private CrashCollector.Report next() throws InterruptedException {
        // Waits up to 10 s; a null means nothing arrived in time.
        CrashCollector.Report r = collector.next(10000);
        assertNotNull("no report arrived", r);
        return r;
    }

    @Test
    public void reportsCarryDefaultFields() throws Exception {
        assertEquals("ok", CrashHunter4U3D.postScriptDump("main", "trace\nline 2"));
        CrashCollector.Report r = next();
        assertEquals("p1", r.fields.get("project"));
        assertEquals("k1", r.fields.get("appkey"));
        // client_v joins version and build as 1.2(345), and the file name is identify plus .u3d.
        assertEquals("1.2(345)", r.fields.get("client_v"));
        assertEquals("main", r.fields.get("identify"));
        assertEquals("U3D_ERROR", r.fields.get("error_type"));
        assertEquals(android.os.Build.MODEL, r.fields.get("model"));
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), r.fields.get("sdk_int"));
        assertEquals("main.u3d", r.fileName);
        assertEquals("trace\nline 2", r.file);

        CrashHunter4U3D.setUserInfo("s1", "u1", "n1");
        CrashHunter4U3D.postMessage("note", "hello");
        r = next();
        assertEquals("OTHER", r.fields.get("error_type"));
        assertEquals("s1", r.fields.get("server_name"));
        // Plain messages carry the user info set just before, but no device model, and their file
        // name ends in .other.
        assertNull(r.fields.get("model"));
        assertEquals("note.other", r.fileName);
        assertEquals("hello", r.file);

        assertEquals("ok", CrashHunter4U3D.postUserInfo("urs1", "u2", "n2", "s2"));
        r = next();
        // A user-info post sends only the base and user fields and no file.
        assertEquals(Map.of("project", "p1", "appkey", "k1", "client_v", "1.2(345)", "urs", "urs1",
                "uid", "u2", "username", "n2", "server_name", "s2"), r.fields);
        assertNull(r.fileName);
        CrashHunter4U3D.postUserInfo("u3", "n3", "s3");
        r = next();
        assertEquals("u3", r.fields.get("uid"));
        assertNull(r.fields.get("urs"));
    }

    @Test
    public void uncaughtExceptionIsReported() throws Exception {
        CountDownLatch told = new CountDownLatch(1), before = new CountDownLatch(1);
        // Stands for the handler in place before start(); it only counts down.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.countDown());
        MyCrashCallBack cb = (t, e) -> {
            // The callback must run before the earlier handler is chained. A failing assert here
            // skips the countDown, so told.await fails the test.
            assertEquals(1, before.getCount());
            told.countDown();
        };
        CrashHunter4U3D.start(RuntimeEnvironment.getApplication(), cb);
        // A second start() with a null callback must neither replace the first callback nor cause
        // a second report, as the final 200 ms wait for nothing shows.
        CrashHunter4U3D.start(RuntimeEnvironment.getApplication(), null);
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "game");
        t.start();
        CrashCollector.Report r = next();
        assertTrue(r.file.startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("p1", r.fields.get("project"));
        assertEquals("game", r.fields.get("thread"));
        assertTrue(told.await(5, TimeUnit.SECONDS));
        assertTrue(before.await(5, TimeUnit.SECONDS));
        assertNull(collector.next(200));
    }
}
