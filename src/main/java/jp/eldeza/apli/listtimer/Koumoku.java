/*
 * Holds the values of one list item, check, stepMei, count, soundNum and vib, each with a plain
 * getter and setter that does no checking.
 */
package jp.eldeza.apli.listtimer;

//　項目表示アレイ
class Koumoku {
    private int check = 0;
    /**
     * Stays null until setStepMei is called, so readers must allow for a missing name.
     */
    private String stepMei = null;
    private int count = 0;
    private int soundNum = 0;
    private int vib = 0;

    public Koumoku() {
    }

    public int getCheck() {
        return check;
    }

    public int getCount() {
        return count;
    }

    public int getSoundNum() {
        return soundNum;
    }

    public String getStepMei(){
        return stepMei;
    }

    public int getVib() {
        return vib;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSoundNum(int soundNum) {
        this.soundNum = soundNum;
    }

    public void setStepMei(String stepMei) {
        this.stepMei = stepMei;
    }

    public void setVib(int vib) {
        this.vib = vib;
    }
}
