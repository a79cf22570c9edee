/*
 * Checks the start screen's list of CSV files. Files are written under the app's ListTimer folder
 * before a Screen is built, and are then opened, made with the new-file form, or deleted through a
 * confirm dialog. A second Screen in one test shows that a saved list is found again on the next
 * start, and the last test follows the options menu into its web pages.
 */
package jp.eldeza.apli.listtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The CSV file list: making, opening and deleting lists, and starting anew. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    @Test
    public void savedListIsListedOnTheNextStart() throws Exception {
        Screen screen = new Screen();
        screen.tap("新規");
        screen.type(0, "Workout");
        screen.tap("生　成");
        screen.tap("追加");
        screen.type(0, "Plank");
        screen.type(1, "2");
        screen.tap("保　存");
        // Pausing the activity finishes it and makes the service stop itself, as the next two
        // asserts check.
        screen.controller.pause();
        assertTrue(screen.activity.isFinishing());
        assertTrue(shadowOf(screen.service).isStoppedBySelf());

        Screen again = new Screen();
        again.tap("Workout.csv");
        again.find("Plank");
        again.find("2");
    }

    @Test
    public void tappingAFileOpensItsStepsOnTheTimerScreen() throws Exception {
        // This four-column row still opens, and its sound column 2 plays sound3 when the
        // one-second step runs out.
        Screen.write("Stretch", "1,Reach,1,2\n");
        File upper = Screen.write("Loud", "1,Shout,1,0,0,\n");
        // With the extension renamed to upper case, the file is still listed and opens. The header
        // then shows the name without its extension.
        upper.renameTo(new File(upper.getParent(), "Loud.CSV"));
        Screen screen = new Screen();
        screen.tap("Stretch.csv");
        screen.find("Reach");
        screen.find("1");
        screen.tap("Reach");
        assertTrue(Screen.waitFor(() -> screen.played(R.raw.sound3), 3000));
        screen.tap("戻る");
        screen.tap("Loud.CSV");
        screen.find("Loud\n[タイマ]\n--");
        screen.find("Shout");
    }

    @Test
    public void aFileThatCannotBeReadStaysOnTheList() throws Exception {
        // A row of two columns fails to load, so the read-failure toast shows and the list stays
        // on screen.
        Screen.write("Broken", "1,Reach\n");
        Screen screen = new Screen();
        screen.tap("Broken.csv");
        assertEquals("ファイル読み込みに失敗しました。\nスマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                ShadowToast.getTextOfLatestToast());
        screen.find("《CSVファイル一覧》");
    }

    @Test
    public void newFileMakesAnEmptyCsvAndOpensTheEditor() throws Exception {
        Screen.write("Morning", "1,Walk,1,0,0,\n");
        Screen screen = new Screen();
        screen.tap("新規");
        // Making a file under a name that already exists leaves its rows as they were.
        screen.type(0, "Morning");
        screen.tap("生　成");
        assertEquals("1,Walk,1,0,0,\n", Screen.read(Screen.file("Morning")));
        // The new-file form can be left with its back button, and its clear button empties the
        // name field.
        screen.tap("新規");
        screen.tap("戻　る");
        screen.tap("新規");
        screen.type(0, "Draft");
        screen.tap("消去");
        assertEquals("", screen.views(EditText.class).get(0).getText().toString());
        screen.type(0, "Evening");
        // A fresh name makes an empty file and goes straight to its editor.
        screen.tap("生　成");
        screen.find("Evening\n[編集]");
        screen.find("追加");
        assertEquals("", Screen.read(Screen.file("Evening")));
    }

    @Test
    public void deletingAFileAsksFirstThenRemovesIt() throws Exception {
        File file = Screen.write("Old", "1,Walk,1,0,0,\n");
        Screen screen = new Screen();
        // The negative button keeps the file. The positive one removes it from disk and from the
        // list.
        screen.tap("削除");
        Screen.answer(AlertDialog.BUTTON_NEGATIVE);
        screen.find("Old.csv");
        screen.tap("削除");
        Screen.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertFalse(screen.text().contains("Old.csv"));
    }

    @Test
    public void menuShowsEachPageInAWebView() {
        Screen screen = new Screen();
        // Menu items 1 and 2 each load a different page into a WebView, which the test finds among
        // the shown views.
        shadowOf(screen.activity).clickMenuItem(1);
        WebView page = screen.views(WebView.class).get(0);
        assertEquals("https://homepage.example/android_appli/ex/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(screen.activity).clickMenuItem(2);
        page = screen.views(WebView.class).get(0);
        assertEquals("https://homepage.example/home/", shadowOf(page).getLastLoadedUrl());
    }
}
