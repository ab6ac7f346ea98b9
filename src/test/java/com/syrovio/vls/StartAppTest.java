package com.syrovio.vls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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
            rows(screen, screen.findViewById(R.id.rv_recent_transactions) != null ? R.id.rv_recent_transactions : R.id.rv_recent_transfer_list);
            print(screen);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.println(texts(layout(screen.getWindow().getDecorView())).replace(" | ", "\n"));
    }
}
