package jp.eldeza.apli.listtimer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034881;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;

        private drawable() {
        }
    }

    public static final class id {
        public static int TextView01 = 2131230734;
        public static int TextView02 = 2131230735;
        public static int btnAdd = 2131230820;
        public static int btnDel = 2131230821;
        public static int btnDwn = 2131230822;
        public static int btnEdt = 2131230823;
        public static int btnFileDel = 2131230824;
        public static int btnFileMake = 2131230825;
        public static int btnRet = 2131230826;
        public static int btnUp = 2131230827;
        public static int checkbox = 2131230841;
        public static int tvBr = 2131231201;
        public static int tvCount = 2131231202;
        public static int tvFileName = 2131231203;
        public static int tvKoumoku = 2131231204;
        public static int webview = 2131231219;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int content_main = 2131427357;
        public static int listview = 2131427374;
        public static int listview2 = 2131427375;
        public static int listview3 = 2131427376;
        public static int main = 2131427382;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int sound1 = 2131689472;
        public static int sound2 = 2131689473;
        public static int sound3 = 2131689474;
        public static int sound4 = 2131689475;
        public static int sound5 = 2131689476;
        public static int sound6 = 2131689477;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_ListTimer = 2131820633;
        public static int Theme_ListTimer = 2131821096;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
