/*
 * Runs lists on the timer screen. open writes a list named Run and opens it; a tap on a step
 * starts it, and Screen.waitFor polls while the countdown goes on in real time. A running step's
 * row is yellow, which highlighted checks, and a step's sound column picks the raw sound played at
 * zero. The service's counting flag tells whether a run is still going after the last step, a stop
 * tap, or a change of list.
 */
package jp.eldeza.apli.listtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** The timer screen: MainService counts each enabled step down in turn. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private Screen open(String rows) throws Exception {
        Screen.write("Run", rows);
        Screen screen = new Screen();
        screen.tap("Run.csv");
        return screen;
    }

    private static boolean highlighted(TextView step) {
        // Casts the row's background to ColorDrawable, so each step row needs a plain color
        // background; yellow alone counts as running.
        return ((ColorDrawable) step.getBackground()).getColor() == Color.YELLOW;
    }

    @Test
    public void stepsCountDownInTurnAndSoundAtZero() throws Exception {
        // A runs two seconds with sound1 and no vibration, and B runs one second with sound2 and
        // vibration. The header shows 1 after A's first second. A's end plays sound1 and moves the
        // highlight to B.
        Screen screen = open("1,A,2,0,0,\n1,B,1,1,1,\n");
        TextView a = screen.find("A");
        TextView b = screen.find("B");
        screen.tap("A");
        assertTrue(highlighted(a));
        assertTrue(Screen.waitFor(() -> screen.text().contains("Run\n[タイマ]\n1\n"), 3000));
        assertTrue(Screen.waitFor(() -> screen.played(R.raw.sound1), 3000));
        ShadowVibrator vibrator = shadowOf((Vibrator) screen.activity.getSystemService(Context.VIBRATOR_SERVICE));
        // A 0 in the fifth column gives no vibration after A, while B's 1 gives 500 ms.
        assertEquals(0, vibrator.getMilliseconds());
        assertFalse(highlighted(a));
        assertTrue(highlighted(b));
        assertTrue(Screen.waitFor(() -> screen.played(R.raw.sound2), 3000));
        assertEquals(500, vibrator.getMilliseconds());
        AudioManager audio = (AudioManager) screen.activity.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is polled back to normal after the last step. The run is then over and B
        // has lost its highlight.
        assertTrue(Screen.waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL, 2000));
        assertFalse(screen.service.getTimerCountingFlg());
        assertFalse(highlighted(b));
    }

    @Test
    public void disabledStepIsSkippedAndLoopStartsOverFromTheFirstEnabledStep() throws Exception {
        Screen screen = open("0,A,1,0,0,\n1,B,1,1,0,\n0,C,1,2,0,\n1,D,1,3,0,\n");
        // The first checkbox is the repeat switch, so step checkboxes start at index 1.
        screen.views(CheckBox.class).get(0).performClick();
        assertEquals("繰り返し：ON", ShadowToast.getTextOfLatestToast());
        screen.tap("B");
        // Only B and D are enabled. Starting at B plays sound2 and moves to D, and D plays sound4.
        // With repeat on, the run returns to B and keeps counting, and the sounds of A and C are
        // not played.
        assertTrue(Screen.waitFor(() -> screen.played(R.raw.sound2), 3000));
        assertTrue(highlighted(screen.find("D")));
        assertTrue(Screen.waitFor(() -> screen.played(R.raw.sound4), 3000));
        assertTrue(highlighted(screen.find("B")));
        assertTrue(screen.service.getTimerCountingFlg());
        assertFalse(screen.played(R.raw.sound1) || screen.played(R.raw.sound3));
        // Tapping the running step ends the loop.
        screen.tap("B");
        assertFalse(screen.service.getTimerCountingFlg());
    }

    @Test
    public void timerAreaPausesAndResumesAndTappingTheRunningStepStopsIt() throws Exception {
        Screen screen = open("1,A,3,0,0,\n");
        // Before any step runs, tapping the header only shows a hint toast.
        screen.tap("Run\n[タイマ]\n--");
        assertEquals("開始行をタッチしてください", ShadowToast.getTextOfLatestToast());
        screen.tap("A");
        screen.tap("編集");
        screen.tap("戻る");
        TextView timer = screen.find("Run\n[タイマ]\n--");
        // After the trip to the editor, the header is found again, and tapping it pauses the
        // running step. After a 1.5 s wait, a second tap resumes it, and the header goes on to
        // show 2.
        timer.performClick();
        assertEquals("一時停止", ShadowToast.getTextOfLatestToast());
        Screen.waitFor(() -> false, 1500);
        timer.performClick();
        assertTrue(Screen.waitFor(() -> screen.text().contains("Run\n[タイマ]\n2\n"), 3000));
        // A step stopped while paused leaves the next step unpaused.
        timer.performClick();
        // The first tap stops A while paused, and the second starts A again, counting down to 1
        // without a resume tap. The third tap stops the run and clears the highlight.
        screen.tap("A");
        screen.tap("A");
        assertTrue(Screen.waitFor(() -> screen.text().contains("Run\n[タイマ]\n1\n"), 4000));
        screen.tap("A");
        assertFalse(screen.service.getTimerCountingFlg());
        assertFalse(highlighted(screen.find("A")));
    }

    @Test
    public void leavingARunningListForAShorterOneEndsTheRun() throws Exception {
        Screen.write("Short", "1,X,1,0,0,\n");
        Screen screen = open("1,A,1,0,0,\n1,B,1,0,0,\n1,C,1,0,0,\n");
        // Short has a single step. The run starts at Run's third step, then Short is opened, and
        // within two seconds the run has ended.
        screen.tap("C");
        screen.tap("戻る");
        screen.tap("Short.csv");
        Screen.waitFor(() -> false, 2000);
        assertFalse(screen.service.getTimerCountingFlg());
    }

    @Test
    public void uncheckedStepIsWrittenAndCannotStart() throws Exception {
        Screen screen = open("1,A,1,0,0,\n");
        // Index 1 is the first step's checkbox. Unchecking it writes 0 into the first column at
        // once, and the disabled step does not start when tapped.
        screen.views(CheckBox.class).get(1).performClick();
        assertEquals("0,A,1,0,0,\n", Screen.read(Screen.file("Run")));
        screen.tap("A");
        assertFalse(screen.service.getTimerCountingFlg());
    }
}
