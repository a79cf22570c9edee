package jp.eldeza.apli.listtimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android would and reads and taps what its screen shows. */
class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Screen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainService.class);
        MainService service = Robolectric.buildService(MainService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown TextViews (buttons and check boxes too), top to bottom. */
    List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (TextView v : views()) sb.append(v.getText()).append('\n');
        return sb.toString();
    }

    /** The first shown view whose text, trimmed, is the given one. */
    TextView find(String text) {
        for (TextView v : views()) if (v.getText().toString().trim().equals(text)) return v;
        throw new AssertionError("no \"" + text + "\" on the screen:\n" + text());
    }

    void tap(String text) {
        find(text).performClick();
        idle();
    }
}
