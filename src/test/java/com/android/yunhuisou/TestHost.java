package com.android.yunhuisou;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the device and the network give the app under Robolectric: starts the stand-ins of stubs/
 * in a JVM of their own and points this JVM's https at them, the app's fixed hosts unchanged
 * (https.proxyHost/Port for the proxy, javax.net.ssl.trustStore for their certificate); lays the
 * app's data folder; waits for its background work; stops System.exit from ending the tests.
 */
final class TestHost {
    static final String VERSIONS = "stubs/versions.tsv";
    private static String defaultPort;

    private TestHost() {
    }

    /** Starts the stand-ins with the versions file of stubs/, once for the whole run. */
    static synchronized void start() throws Exception {
        if (defaultPort == null) {
            start(VERSIONS);
            defaultPort = System.getProperty("https.proxyPort");
        }
        System.setProperty("https.proxyPort", defaultPort);
    }

    /** Starts another set answering the version records of the given file, and uses it. */
    static Process start(String versions) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File keystore = new File("target/stubs.p12").getAbsoluteFile();
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Servers.java", String.valueOf(port), keystore.getPath(), "stubs/coupons.tsv",
                versions).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("stubs/Servers.java did not start");
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return process;
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("yunhuisou", Context.MODE_PRIVATE);
    }

    /** The settings of a start after today's fetch: Coupons1 is shown and nothing is fetched. */
    static void fetchedToday(long at) {
        settings().edit().putString("firsttimeuse", "false").putString("showtable", "Coupons1")
                .putString("freshtable", "Coupons2").putBoolean("lastupdateok", true)
                .putLong("lastupdateoktime", at).commit();
    }

    /** Starts MainActivity and waits for the work it starts in the background. */
    static MainActivity startMain() throws InterruptedException {
        Set<Thread> before = threads();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        joinStartedSince(before);
        return activity;
    }

    /** A first start: the app's data folder, as a device has it, without a database yet. */
    static void freshInstall() {
        new File(DBManager.DB_PATH).mkdirs();
        new File(DBManager.DB_PATH_NAME).delete();
    }

    /** The single number that a query on the app's database gives. */
    static int count(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH_NAME, null);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    /** The coupon rows that the main screen's list holds, its load-more footer left out. */
    static int rows(MainActivity activity) {
        ListView list = activity.getListView();
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Waits for the app's own threads started since {@code before} to end. */
    static void joinStartedSince(Set<Thread> before) throws InterruptedException {
        for (Thread thread : threads()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(60000);
            }
        }
    }

    /** Runs the action and returns the status it exits with, or fails when it does not exit. */
    @SuppressWarnings("removal")
    static String exitOf(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            System.setSecurityManager(before);
        }
        throw new AssertionError("did not exit");
    }
}
