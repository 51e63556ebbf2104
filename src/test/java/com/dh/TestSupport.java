package com.dh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dh.callback.IDHSDKCallback;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: a game Activity, its meta-data, a recording callback, waiting. */
public final class TestSupport {

    /** One onDHSDKResult call. */
    public static final class Result {
        public final int type;
        public final int status;
        public final String msg;

        Result(int type, int status, String msg) {
            this.type = type;
            this.status = status;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return type + "/" + status + "/" + msg;
        }
    }

    /** A game callback that keeps every result. */
    public static final class Recorder implements IDHSDKCallback {
        public final List<Result> results = new CopyOnWriteArrayList<>();

        @Override
        public void onDHSDKResult(int type, int status, String msg) {
            results.add(new Result(type, status, msg));
        }

        /** Waits for the first result of that type. */
        public Result await(int type) {
            TestSupport.await(() -> find(type) != null);
            return find(type);
        }

        public Result find(int type) {
            for (Result result : results) {
                if (result.type == type) {
                    return result;
                }
            }
            return null;
        }
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Sets the app's manifest meta-data from key, value pairs; none leaves the app without any. */
    public static void meta(Object... pairs) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = pairs.length == 0 ? null : new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) {
                bundle.putInt((String) pairs[i], (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean((String) pairs[i], (Boolean) value);
            } else {
                bundle.putString((String) pairs[i], (String) value);
            }
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = bundle;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Sets a field of a singleton (or, with a Class, a static field) back to a start value. */
    public static void set(Object target, String field, Object value) {
        try {
            field(target, field).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field of a singleton. */
    public static Object get(Object target, String field) {
        try {
            return field(target, field).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
