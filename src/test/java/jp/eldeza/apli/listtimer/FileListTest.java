package jp.eldeza.apli.listtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
