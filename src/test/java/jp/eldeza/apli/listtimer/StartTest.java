package jp.eldeza.apli.listtimer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app opens on the CSV file list. Also the README's start command, which prints it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnTheFileList() {
        Screen screen = new Screen();
        System.out.println("MainActivity shows:\n" + screen.text());
        assertEquals("《CSVファイル一覧》", screen.views(TextView.class).get(0).getText().toString());
        screen.find("新規");
    }
}
