package jp.eldeza.apli.listtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        screen.controller.pause();
        assertTrue(screen.activity.isFinishing());

        Screen again = new Screen();
        again.tap("Workout.csv");
        again.find("Plank");
        again.find("2");
    }

    @Test
    public void tappingAFileOpensItsStepsOnTheTimerScreen() throws Exception {
        Screen.write("Stretch", "1,Reach,1,2\n");
        Screen screen = new Screen();
        screen.tap("Stretch.csv");
        screen.find("Reach");
        screen.find("1");
        screen.tap("Reach");
        assertTrue(Screen.waitFor(() -> screen.played(R.raw.sound3), 3000));
    }

    @Test
    public void aFileThatCannotBeReadStaysOnTheList() throws Exception {
        Screen.write("Broken", "1,Reach\n");
        Screen screen = new Screen();
        screen.tap("Broken.csv");
        assertEquals("ファイル読み込みに失敗しました。\nスマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。",
                ShadowToast.getTextOfLatestToast());
        screen.find("《CSVファイル一覧》");
    }
}
