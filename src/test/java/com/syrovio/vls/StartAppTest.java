package com.syrovio.vls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovio.vls.gprs.LoginActivity;

import org.junit.Test;

/**
 * The README's start command: starts the manifest's launcher activity under Robolectric against the
 * backend stand-in and prints the screen; with -Dlogin=... -Dpassword=... it also logs in and prints the home screen.
 */
public class StartAppTest extends AppTestCase {

    @Test
    public void launcherShowsTheLoginForm() {
        Activity launcher = startLauncher();
        assertEquals(LoginActivity.class, launcher.getClass());
        for (int id : new int[]{R.id.et_user_name, R.id.et_password, R.id.cb_save_password, R.id.tv_login}) {
            assertTrue(launcher.findViewById(id).isShown());
        }
        print(launcher);

        String user = System.getProperty("login");
        if (user != null) {
            LoginActivity login = submitLogin(user, System.getProperty("password", ""));
            Intent home = await("the home screen", () -> shadowOf(login).getNextStartedActivity());
            Activity screen = start(home);
            headerBalance(screen);
            int recent = screen.findViewById(R.id.rv_recent_transactions) != null ? R.id.rv_recent_transactions : R.id.rv_recent_transfer_list;
            await("the recent list", () -> ((RecyclerView) screen.findViewById(recent)).getAdapter());
            print(screen);
        }
    }

    private static void print(Activity screen) {
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + " ==\n");
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        describe(root, out);
        System.out.print(out);
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) {
                out.append("  ").append(shown.replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
