/*
 * Drives the step editor through Screen and checks the list file after each change. Each test
 * writes a list file, opens it from the file list and switches to the editor. It then taps rows
 * and form buttons and compares the file's text with the expected CSV rows. As the assertions
 * show, a row holds the enabled flag, name, seconds, sound index and vibration flag, each followed
 * by a comma.
 */
package jp.eldeza.apli.listtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The step editor and its form: the steps are written to the list's file. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Set by openEditor, so a test can read back the same file after the app rewrites it.
     */
    private File file;

    /**
     * Writes the rows before building Screen, because the list is read when the app starts. It
     * then taps the file name and the edit button, so the returned screen shows the editor.
     */
    private Screen openEditor(String rows) throws Exception {
        file = Screen.write("Plan", rows);
        Screen screen = new Screen();
        screen.tap("Plan.csv");
        screen.tap("編集");
        return screen;
    }

    /**
     * Counts the shown buttons whose whole text matches. The first test expects two up, two down
     * and two delete buttons for its two rows.
     */
    private long count(Screen screen, String text) {
        return screen.views(Button.class).stream().filter(b -> b.getText().toString().equals(text)).count();
    }

    @Test
    public void editorShowsEachStepWithItsButtonsAndSeconds() throws Exception {
        Screen screen = openEditor("1,Walk,1,0,0,\n1,Run,25,1,0,\n");
        // While editing, the header text ends in the edit marker. After going back it ends in the
        // timer marker followed by a dash.
        screen.find("Plan\n[編集]");
        screen.find("追加");
        screen.find("Walk");
        screen.find("Run");
        screen.find("25");
        assertEquals(2, count(screen, "↑"));
        assertEquals(2, count(screen, "↓"));
        assertEquals(2, count(screen, "削除"));
        screen.tap("戻る");
        screen.find("Plan\n[タイマ]\n--");
    }

    @Test
    public void addedStepIsWrittenWithItsSoundAndVibration() throws Exception {
        Screen screen = openEditor("");
        screen.tap("追加");
        screen.type(0, "Push");
        screen.type(1, "2");
        // Spinner position 2 becomes the fourth column, and the checked vibration box makes the
        // fifth column 1, giving 1,Push,2,2,1.
        screen.views(Spinner.class).get(0).setSelection(2);
        screen.tap("バイブ");
        screen.tap("保　存");
        assertEquals("1,Push,2,2,1,\n", Screen.read(file));
        screen.find("Push");
    }

    @Test
    public void saveFormRefusesWhatCannotBeWritten() throws Exception {
        Screen screen = openEditor("");
        screen.tap("追加");
        // Both fields are empty here and the name message wins, so the name is checked before the
        // seconds. The later messages come in the order missing seconds, then range.
        screen.type(1, "");
        screen.tap("保　存");
        assertEquals("ステップ名が入力されていません", ShadowToast.getTextOfLatestToast());
        screen.type(0, "Sit");
        screen.tap("保　存");
        assertEquals("秒数が入力されていません", ShadowToast.getTextOfLatestToast());
        // 0 and 3601 sit just outside the accepted 1 to 3600, so both edges get the same range
        // message.
        for (String seconds : new String[] {"0", "3601"}) {
            screen.type(1, seconds);
            screen.tap("保　存");
            assertEquals("秒数が有効範囲(1～3600)から外れています", ShadowToast.getTextOfLatestToast());
        }
        // A comma in the name would add a column, so the write is refused with a failure toast and
        // the file stays empty. 3600 passes the range check, since the message is no longer the
        // range one.
        screen.type(0, "Sit,Up");
        screen.type(1, "3600");
        screen.tap("保　存");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ファイル書き込みに失敗しました。(半角カンマ(,)"));
        assertEquals("", Screen.read(file));
    }

    @Test
    public void tappingAStepOpensItsFormAndSaveRewritesIt() throws Exception {
        // The form is filled from the row: spinner position 3 and the checked box come from the
        // fourth and fifth columns.
        Screen screen = openEditor("1,Walk,1,3,1,\n");
        screen.tap("Walk");
        assertEquals("Walk", screen.views(EditText.class).get(0).getText().toString());
        assertEquals("1", screen.views(EditText.class).get(1).getText().toString());
        assertEquals(3, screen.views(Spinner.class).get(0).getSelectedItemPosition());
        assertTrue(screen.views(CheckBox.class).get(0).isChecked());
        // Only the seconds change, so the rewritten row differs from the read one in its third
        // column alone.
        screen.type(1, "5");
        screen.tap("保　存");
        assertEquals("1,Walk,5,3,1,\n", Screen.read(file));
    }

    @Test
    public void movingAndDeletingStepsIsWritten() throws Exception {
        // Each move writes the file at once. Down on A swaps it with B, giving B,A,C. Up on the
        // third row, C, lifts it above A, giving B,C,A. Deleting the second row, C, takes effect
        // once the dialog's positive button is pressed.
        Screen screen = openEditor("1,A,1,0,0,\n1,B,1,0,0,\n1,C,1,0,0,\n");
        screen.tap("↓", 0);
        assertEquals("1,B,1,0,0,\n1,A,1,0,0,\n1,C,1,0,0,\n", Screen.read(file));
        screen.tap("↑", 2);
        assertEquals("1,B,1,0,0,\n1,C,1,0,0,\n1,A,1,0,0,\n", Screen.read(file));
        screen.tap("削除", 1);
        Screen.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1,B,1,0,0,\n1,A,1,0,0,\n", Screen.read(file));
        screen.find("A");
    }

    @Test
    public void firstStepDoesNotMoveUpNorLastStepDown() throws Exception {
        // Up on the first row and down on the last leave the file as it was, and A is still the
        // first view with that text.
        Screen screen = openEditor("1,A,1,0,0,\n1,B,1,0,0,\n");
        screen.tap("↑", 0);
        screen.tap("↓", 1);
        assertEquals("1,A,1,0,0,\n1,B,1,0,0,\n", Screen.read(file));
        screen.find("A", 0);
    }

    @Test
    public void commonVolumeIsKeptAndSetWhenTheAlarmSounds() throws Exception {
        Screen screen = openEditor("1,Walk,1,0,0,\n");
        screen.tap("Walk");
        SeekBar bar = screen.views(SeekBar.class).get(0);
        // setProgress does not call onStopTrackingTouch, so the test calls it to make the app
        // store the value.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The stored value is the music stream's maximum scaled by the 0 to 100 bar. For a maximum
        // of 15, a setting of 40 gives 6.0.
        float vol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f * 40;
        assertEquals(vol, RuntimeEnvironment.getApplication()
                .getSharedPreferences("listtimer", Context.MODE_PRIVATE).getFloat("vol", -1), 0);
        // Leaves the form and the editor and starts the step. Once sound1 plays, the stream volume
        // equals the stored float cut to an int.
        screen.tap("戻　る");
        screen.tap("戻る");
        screen.tap("Walk");
        assertTrue(Screen.waitFor(() -> screen.played(R.raw.sound1), 3000));
        assertEquals((int) vol, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
