package com.syrovio.vls;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovio.vls.gprs.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import backend.BackendStub;

/** Runs each test against a fresh backend stand-in, reached the way the app reaches its backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendStub backend;

    @Before
    public void startBackend() throws IOException {
        backend = BackendStub.start(0, Paths.get("stubs", "seed.txt"));
        // The app's fixed addresses reach the stand-in through Java's standard proxy setting.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition gives a value other than null or false. */
    protected static <T> T await(String what, Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the launcher would start for this app. */
    protected static Activity startLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        ActivityInfo info = context().getPackageManager().resolveActivity(main, 0).activityInfo;
        return start(main.setComponent(new ComponentName(info.packageName, info.name)));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(new Intent(context(), type));
    }

    /** Waits for the screen that the given one starts, checks its class, and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = await(type.getSimpleName() + " to be started", () -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            // a permission request is the phone's prompt, not a screen of the app
            return started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()) ? null : started;
        });
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return start(intent);
    }

    /** Logs in from the launcher with the given credentials, once the app knows its backend address. */
    protected static LoginActivity submitLogin(String user, String password) {
        LoginActivity login = (LoginActivity) startLauncher();
        await("the backend address", () -> !com.syrovio.vls.utils.NativeUtils.getShdPrefByKey(login, "app_domain").isEmpty());
        type(login, R.id.et_user_name, user);
        type(login, R.id.et_password, password);
        click(login, R.id.tv_login);
        return login;
    }

    protected static <T extends Activity> T login(String user, String password, Class<T> home) {
        return next(submitLogin(user, password), home);
    }

    /** Waits until the screen's header shows the balance from the backend, and returns it. */
    protected static String headerBalance(Activity screen) {
        return await("the header balance", () -> {
            String text = text(screen, R.id.tv_mainbal);
            return text.isEmpty() ? null : text;
        });
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("view to click", view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for a new dialog that holds the view id, and returns the dialog. */
    protected static Dialog awaitDialog(Dialog before, int id) {
        return await("a dialog with view " + id, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog != before && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
        });
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits until no loading dialog is left over any screen. */
    protected static void awaitNoLoadingDialog() {
        await("the loading dialog to close", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Pulls the screen's recent list down, as a swipe does once it lets go. */
    protected static void pullToRefresh(Activity screen) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.srl_recent_transaction))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The background task that the screen started last. */
    protected static AsyncTask<?, ?, ?> task(Activity screen) throws ReflectiveOperationException {
        Field task = screen.getClass().getDeclaredField("async_task");
        task.setAccessible(true);
        return (AsyncTask<?, ?, ?>) task.get(screen);
    }

    /** Lays the view tree out on a tall screen, so that lists make their rows. */
    protected static View layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 10000);
        return root;
    }

    /** The texts that a person sees in the view tree, joined by " | " (hints of empty fields in brackets). */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (shown.length() > 0) {
                out.append(out.length() > 0 ? " | " : "").append(shown.toString().replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The text of each row that the list shows, once it has an adapter. */
    protected static List<String> rows(View root, int listId) {
        RecyclerView list = await("the list's adapter", () -> {
            RecyclerView view = root.findViewById(listId);
            return view.getAdapter() != null ? view : null;
        });
        layout(root);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    protected static List<String> rows(Activity screen, int listId) {
        return rows(screen.getWindow().getDecorView(), listId);
    }
}
