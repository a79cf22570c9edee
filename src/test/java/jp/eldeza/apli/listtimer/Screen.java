/*
 * Starts the app under Robolectric as a device would. The service is created and registered for
 * binding, then the activity is set up and the main looper is drained. Views are found by walking
 * the visible tree, so taps and typing go by shown text or by index from top to bottom. Static
 * helpers place and read list files in the app's external files folder, and poll for a condition
 * while real time passes.
 */
package jp.eldeza.apli.listtimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as Android would and reads and taps what its screen shows. */
class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Kept so tests can pause the activity and check the service's counting flag and whether it
     * stopped itself.
     */
    final MainService service;

    Screen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainService.class);
        service = Robolectric.buildService(MainService.class, intent).create().get();
        // Registered before the activity is set up, so a bind from the activity is answered with
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the posted work, so the first screen is complete before a test reads it.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a list file into the app's ListTimer folder, before the app starts. */
    static File write(String name, String rows) throws IOException {
        File file = file(name);
        // Creates the ListTimer folder if needed. The text is written as UTF-8, matching read, so
        // rows come back exactly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), rows.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static File file(String name) {
        // Same path rule for write and for files the app makes, so tests can read either.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ListTimer/" + name + ".csv");
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The shown views of a type, top to bottom. */
    <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        // Walks depth-first from the window's decor view, so the list follows layout order.
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // A view that is not visible hides its whole subtree, so views of a screen that was
        // swapped out are not matched.
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        // Buttons and edit fields extend TextView and are included. A text with its own line
        // breaks keeps them, which is why the header is found by a text containing newlines.
        for (TextView v : views(TextView.class)) sb.append(v.getText()).append('\n');
        return sb.toString();
    }

    TextView find(String text) {
        return find(text, 0);
    }

    /** The nth shown view, from 0, whose text, trimmed, is the given one. */
    TextView find(String text, int nth) {
        // nth drops only on a match, so nth 1 returns the second match. If no such view exists,
        // the error lists the whole screen text.
        for (TextView v : views(TextView.class)) if (v.getText().toString().trim().equals(text) && nth-- == 0) return v;
        throw new AssertionError("no \"" + text + "\" on the screen:\n" + text());
    }

    void type(int field, String text) {
        // The index counts shown EditTexts from the top; in the step form, 0 is the name and 1 the
        // seconds.
        views(EditText.class).get(field).setText(text);
    }

    void tap(String text) {
        tap(text, 0);
    }

    void tap(String text, int nth) {
        find(text, nth).performClick();
        // Idling after the click runs what the click posted, such as a new screen or a toast.
        idle();
    }

    /** Taps a button of the dialog last shown. */
    static void answer(int button) {
        // Acts on the most recent dialog, so it must come after the tap that opened it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    boolean played(int sound) {
        // Reads the activity's sound pool by field name and asks its shadow whether that raw
        // resource was played.
        SoundPool pool = ReflectionHelpers.getField(activity, "mSePlayer");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    /** Lets the service count, delivering its broadcasts, until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Checks the condition before each sleep. The 20 ms sleeps let the countdown advance in
        // real time, and idling delivers what the service posts. The last check reports whether
        // the condition holds at the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }
}
