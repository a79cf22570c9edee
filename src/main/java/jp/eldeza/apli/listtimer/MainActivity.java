/*
 * Runs a list timer: it finds CSV step lists under the app's external ListTimer folder, lets the
 * user pick, create or delete one, edit its steps, and run them as timed countdowns. The screens
 * are mostly built in code and swapped in with setContentView, and the file list, step list and
 * row-view list each keep a null at index 0 that the adapters draw as a header row. A started and
 * bound MainService does the counting and broadcasts each remaining count back; the receiver
 * updates the timer text and, at zero, plays the step's sound, may vibrate, and starts the next
 * checked step. Every edit is written straight back to the open CSV file, whose path is rebuilt
 * from FileName on each write.
 */
package jp.eldeza.apli.listtimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class MainActivity extends Activity {
	
	/**
	 * Steps of the open list, with null at index 0 standing for the header row, so real steps
	 * start at 1 and the loops over it either start at 1 or rely on the adapters' position-0
	 * branch. It is set to null when a read fails.
	 */
	private ArrayList<Koumoku> Koumokus = null;
	/**
	 * Name of the open list without its .csv ending; getPath and the header and timer titles all
	 * use it, so it must be set before a list is read, created or written.
	 */
	private String FileName = null;
	private Window window = null;
	/**
	 * Each .csv file found at start plus those created since, after a null at index 0 for the
	 * header row; positions from the file adapter index it directly.
	 */
	private ArrayList<File> allCsvFiles = null;
	private EditText etFileName = null;
	private EditText etStepMei2 = null;
	/**
	 * Activity reference that the anonymous listeners and the receiver pass to Toast.
	 */
	private Activity acty = this;
	private EditText etCount = null;
	/**
	 * Step shown in the edit form: a new Koumoku when adding, or the very object held in Koumokus
	 * when editing, so the save button's setters change that list entry in place.
	 */
	private Koumoku wkKoumoku = null;
	/**
	 * True only when the form was opened for a new step; the save button then appends wkKoumoku to
	 * Koumokus.
	 */
	private boolean newDataFlg = false;
	/**
	 * Stream fields shared by the create, write and read paths so their catch blocks can close
	 * whatever was opened; each path reopens them, replacing the earlier references.
	 */
	private FileOutputStream fos = null;
	private OutputStreamWriter osw = null;
	private PrintWriter pw = null;
	private FileInputStream fis = null;
	private InputStreamReader isr = null;
	private BufferedReader br = null;
	/**
	 * Position handed to a delete dialog; each dialog's OK listener copies it into its own pos
	 * field when it is built.
	 */
	private int delPos = 0;
	/**
	 * Step TextViews of the run screen after a leading null; the receiver and the row taps index
	 * it with the same line number they use for Koumokus to paint the running row.
	 */
	private ArrayList<TextView> allTVs = null;
	
	private MainService timerMainService = null;
	private final TimerMainReceiver receiver = new TimerMainReceiver();
	/**
	 * Read from the TIMEUP intent extra in onCreate; while true, onServiceConnected skips its
	 * query to the service.
	 */
	private boolean timeupFlg = false;
	
	/**
	 * countFlg says a step is counting, loopFlg says the run restarts at the first checked step
	 * after the last row, and pauseFlg mirrors the pause state sent to the service.
	 */
	private boolean countFlg = false;
	private boolean loopFlg = false;
	private boolean pauseFlg = false;
	/**
	 * line is the Koumokus index of the running step; count is that step's seconds as handed to
	 * startCounting.
	 */
	private int count = 0;
	private int line = 0;
	private TextView textViewCnt = null;
	/**
	 * First step view met while the run screen is drawn; it is not appended to allTVs, and later
	 * views are appended only when they differ from it.
	 */
	private TextView TextViewbk = null;
	
	private AudioManager audioManager = null;
	private int musicVolume = 0;				// 退避した音楽ストリームの音量
	private int ringerMode = 0;					// 退避した着信モード
	private float vol = 0;						// 共通の音量
	private float volMax = 0;					// MAXの音量
	
	private Thread trd = null;					// 音量変更のための経過時間を設定するためのスレッド
	private SoundPool mSePlayer;
	private static final int MAX_STREAMS = 6;	// 同時に再生可能な効果音の数
	/**
	 * Sound ids returned by SoundPool.load in spinner order, so a step's soundNum of 0 to 5 picks
	 * its sound.
	 */
	private int mSoundVoice[] = new int[MAX_STREAMS];	// Sound Poolに読み込む音声 
	
	/**
	 * Sound index of the step being edited or run; the spinner sets it in the form, and starting a
	 * step reloads it from that step.
	 */
	private int soundNum = 0;
	
	private SharedPreferences preferences = null;
	/**
	 * Editor for the listtimer preferences, which this code uses for the volume shared by all
	 * steps under the key vol.
	 */
	private SharedPreferences.Editor editor = null;
	
	/**
	 * Vibration choice of the step being edited or run, set from the form's check box or reloaded
	 * when a step starts.
	 */
	private boolean vibFlg = false;
	
    // サービスとアクティビティを接続するためのコネクション
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Keeps the service instance from the binder; startCounting, stopCounting and setPauseFlg
        // are all called through this reference, which stays null until this runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	
            // サービスとの接続確立時に呼び出される
        	timerMainService = ((MainService.TimerMainBinder)service).getService();
        	
        	// アラーム音停止時は問い合わせを行わない
        	if (false == timeupFlg) {
	        	if (null != timerMainService) {
	        		// カウントダウン中かどうかを問い合わせる(結果は使用しない)
	        		timerMainService.getTimerCountingFlg();
	        	}
        	}
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	
            // サービスとの切断時に呼び出される
        	timerMainService = null;
        }
    };
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		//　パーミッションを得られなかった時はアプリを終了する
		if (requestCode != 1000 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// ステータスバーの表示を止める
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// テーマを暗くする(文字色が全て白になります)
		setTheme(android.R.style.Theme_Holo);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		if (PackageManager.PERMISSION_GRANTED !=
				checkSelfPermission(android.Manifest.permission.VIBRATE)) {
		    //　許可されていないので許可ダイアログを表示する
		    requestPermissions(new String[]{android.Manifest.permission.VIBRATE},
		            1000);
		}

		// The null at index 0 becomes the file list's header row with the new-file button; the
		// scan then appends each csv file below the ListTimer folder.
		allCsvFiles = new ArrayList<File>();
		allCsvFiles.add(null);
		String dirName = getExternalFilesDir(null).getPath() + "/ListTimer";
		searchAllCsvFiles(new File(dirName));
    	
    	dspFileIchiran();
        
        Intent intent = new Intent(this, MainService.class);
        // The service is started as well as bound, so a started service outlives the unbind below;
        // onPause later asks it to stop with stopSelf.
        startService(intent);
		IntentFilter timeFilter = new IntentFilter(MainService.ACTION);
		// android13以降の対応
		// Only this app may send the ticks: before Android 13 through a signature permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, timeFilter, Context.RECEIVER_NOT_EXPORTED );
		} else {
			this.registerReceiver(receiver, timeFilter, "jp.eldeza.apli.listtimer.TICK", null);
		}
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        unbindService(serviceConnection);
        // onServiceConnected runs later on the main thread, so timerMainService is still null
        // while onCreate runs; the screens that call the service are reached only through later
        // taps.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        
        // Activity復帰時、アラーム音停止時には「カウントダウン再開しない」とする変数
        timeupFlg = getIntent().getBooleanExtra(MainService.TIMEUP, false);
        // 次回以降に影響しないようにフラグを戻しておく
        getIntent().putExtra(MainService.TIMEUP, false);
        
        // SoundPoolの設定
	    mSePlayer = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        
        // load returns an id at once and decodes in the background; the ids are kept in the same
        // order as the spinner entries.
        mSoundVoice[0] = mSePlayer.load(getApplicationContext(), R.raw.sound1, 1);
        mSoundVoice[1] = mSePlayer.load(getApplicationContext(), R.raw.sound2, 1);
        mSoundVoice[2] = mSePlayer.load(getApplicationContext(), R.raw.sound3, 1);
        mSoundVoice[3] = mSePlayer.load(getApplicationContext(), R.raw.sound4, 1);
        mSoundVoice[4] = mSePlayer.load(getApplicationContext(), R.raw.sound5, 1);
        mSoundVoice[5] = mSePlayer.load(getApplicationContext(), R.raw.sound6, 1);

        // Private preferences shared by the volume bar and by every step start, which reads the
        // stored volume again.
        preferences = getApplicationContext().getSharedPreferences("listtimer", Context.MODE_PRIVATE);
        editor = preferences.edit();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
        // Leaving the foreground tears everything down: the binding and receiver go, the service
        // is asked to stop, the sound pool is freed and the activity finishes, so a running
        // countdown ends and the next launch rebuilds from onCreate.
        unbindService(serviceConnection);
        unregisterReceiver(receiver);
		if (timerMainService != null) {
			timerMainService.stopSelf();
		}
		if (mSePlayer != null) {
			mSePlayer.release();
		}
		// window is set in onResume, which runs before any onPause.
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		finish();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		window = getWindow();
		// Keeps the screen on while the activity is in front so a countdown stays visible.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Shows the step editor list: one row per Koumokus entry, with the null at index 0 drawn by
	 * KoumokuHensyuArrayAdapter as the header holding add and back. Each edit path calls this
	 * again to redraw after changing the list.
	 */
	private void dspKoumokuHensyu() {
		
		// 表示設定
		LinearLayout lilMain = new LinearLayout(this);
		lilMain.setOrientation (LinearLayout.VERTICAL);
		lilMain.setGravity(Gravity.TOP);
		
		// 背景色クロ
		lilMain.setBackgroundColor(Color.BLACK);

		KoumokuHensyuArrayAdapter arr = new KoumokuHensyuArrayAdapter(this, R.layout.listview2);

        // 項目リスト取得
		// 頭の項目はアダプター設定上でのみ使用
        int acnt = Koumokus.size();
        // Index 0's null is added too, because the adapter draws position 0 as the header.
        for (int i=0; i<acnt; i++) {
    		Koumoku rec = Koumokus.get(i);
        	arr.add(rec);
        }
        
		ListView list = new ListView(this);
		list.setAdapter(arr);

		lilMain.addView(list);
		setContentView(lilMain);
		
	}
	
	/**
	 * Shows the run screen from Koumokus; allTVs and TextViewbk are reset because the adapter
	 * refills them as rows are drawn, and timerMainService must already be connected.
	 */
	private void dspKoumokuIchiran() {
		
		// 表示設定
		LinearLayout lilMain = new LinearLayout(this);
		lilMain.setOrientation (LinearLayout.VERTICAL);
		lilMain.setGravity(Gravity.TOP);
		
		// 背景色クロ
		lilMain.setBackgroundColor(Color.BLACK);
		
		// allTVs starts again with a null at index 0, in step with Koumokus.
		allTVs = new ArrayList<TextView>();
		allTVs.add(null);
		TextViewbk = null;

		KoumokuIchiranArrayAdapter arr = new KoumokuIchiranArrayAdapter(this, R.layout.listview);
		// A countdown that still runs (back from the editor) stays active.
		countFlg = timerMainService.getTimerCountingFlg();

        // 項目リスト取得
		// 頭の項目はアダプター設定上でのみ使用
        int acnt = Koumokus.size();
        for (int i=0; i<acnt; i++) {
    		Koumoku rec = Koumokus.get(i);
        	arr.add(rec);
        }
        
		ListView list = new ListView(this);
		list.setAdapter(arr);

		lilMain.addView(list);
		setContentView(lilMain);
	}
	
    /**
     * Walks the folder depth first and appends every file whose lowercase name ends in csv, so
     * Plan.CSV and plancsv both match; a missing folder is neither a directory nor a csv name, so
     * nothing is added.
     */
    private void searchAllCsvFiles(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return;
            } else {
                for (File f : children) {
                	searchAllCsvFiles(f); // 再帰呼び出し
                }
            }
        } else {
            if (file.getName().toLowerCase().endsWith("csv")) {
                allCsvFiles.add(file);
            }
        }
    }
	
	/**
	 * Builds the form for one step: null opens a blank new step, otherwise the given list entry is
	 * edited in place. Save checks the fields, writes the whole file and returns to the editor
	 * list; back returns without writing.
	 */
	private void dspNaiyouHensyu(Koumoku rec) {
		
		// 表示設定
		if (null == rec) {
			wkKoumoku = new Koumoku();
			newDataFlg = true;	// 新規追加
		} else {
			wkKoumoku = rec;
			newDataFlg = false;	// 既存更新
		}
		
		LinearLayout lilMain = new LinearLayout(this);
		lilMain.setOrientation (LinearLayout.VERTICAL);
		
		Button btnR = new Button(this);
		btnR.setText("戻　る");
		// 戻るボタンの押下時の処理
        btnR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dspKoumokuHensyu();
            }
        });
		
		Button btnS = new Button(this);
		btnS.setText("保　存");
		// 保存ボタンの押下時の処理
        btnS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	SpannableStringBuilder sb = (SpannableStringBuilder) etStepMei2.getText();
            	if ("".equals(sb.toString())) {
            		Toast.makeText(acty, "ステップ名が入力されていません", Toast.LENGTH_LONG).show();
                	return;
            	}
    			wkKoumoku.setStepMei(sb.toString());
    			
            	SpannableStringBuilder sb2 = (SpannableStringBuilder) etCount.getText();
            	if ("".equals(sb2.toString())) {
            		Toast.makeText(acty, "秒数が入力されていません", Toast.LENGTH_LONG).show();
                	return;
            	} else if (!sb2.toString().matches("0*[0-9]{1,4}") || (Integer.parseInt(sb2.toString()) <= 0 || Integer.parseInt(sb2.toString()) > 3600)) {
            		Toast.makeText(acty, "秒数が有効範囲(1～3600)から外れています", Toast.LENGTH_LONG).show();
                	return;
            	}
            	// The text already passed the range check, so this parse gives 1 to 3600.
            	wkKoumoku.setCount(Integer.parseInt(sb2.toString()));
            	wkKoumoku.setSoundNum(soundNum);
            	if (vibFlg) {
            		wkKoumoku.setVib(1);
            	} else {
            		wkKoumoku.setVib(0);
            	}
            	// Saving sets the step's check to 1, even for a step that was unchecked on the run
            	// screen.
            	wkKoumoku.setCheck(1);

            	// 新規登録の場合は追加する
            	if (newDataFlg) {
            		// An existing step is already in Koumokus as wkKoumoku, so only a new one is
            		// appended, at the end.
            		Koumokus.add(wkKoumoku);
            	}
                // リストを更新
            	writeDataFile();
        		// writeDataFile reports its own failure by toast; the editor list is shown either
        		// way and keeps the change in memory.
        		dspKoumokuHensyu();
            }
        });
		
		TableLayout tbl = new TableLayout(this);
		tbl.setGravity(Gravity.CENTER);
		TableRow tr = new TableRow(this);
        tr.addView(btnR);
        tr.addView(btnS);
		tbl.addView(tr);
		lilMain.addView(tbl);
		lilMain.addView(new TextView(this));
		
		TextView tp = new TextView(this);
		tp.setText("ステップ名[※必須]");
		TextView tp2 = new TextView(this);
		tp2.setText("秒数[※必須]");
		
		
		etStepMei2 = new EditText(this);
		etStepMei2.setMaxLines(1);
		etStepMei2.setInputType(InputType.TYPE_CLASS_TEXT);
		etStepMei2.setText(wkKoumoku.getStepMei());

		Button btnD2 = new Button(this);
		btnD2.setText("消去");
		// ステップ名のクリアボタンの処理
        btnD2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	etStepMei2.setText("");
            }
        });

		Button btnD3 = new Button(this);
		btnD3.setText("消去");
		// 秒数のクリアボタンの処理
        btnD3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	etCount.setText("");
            }
        });

		etCount = new EditText(this);
		etCount.setMaxLines(1);
		etCount.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Enterキーの押下を無効にする
		etCount.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Consumes Enter on key down so the one-line count field gets no new line; every
		        // other key passes through.
		        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		        		return true;
		        } else {
		        	return false;
		        }
			}
		});
		
		// 数値編集
		etCount.setText(""+wkKoumoku.getCount());
		
		lilMain.addView(new TextView(this));
		tbl = new TableLayout(this);
		tbl.setGravity(Gravity.CENTER);
		tr = new TableRow(this);
        tr.addView(tp);
        tr.addView(btnD2);
		tbl.addView(tr);
		lilMain.addView(tbl);
		lilMain.addView(etStepMei2);
		lilMain.addView(new TextView(this));
		lilMain.addView(new TextView(this));
		
		tbl = new TableLayout(this);
		tbl.setGravity(Gravity.CENTER);
		tr = new TableRow(this);
        tr.addView(tp2);
        tr.addView(btnD3);
		tbl.addView(tr);
		lilMain.addView(tbl);
		lilMain.addView(etCount);
		
		//Spinner追加
		ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		arr.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		arr.add("音１");
		arr.add("音２");
		arr.add("音３");
		arr.add("音４");
		arr.add("音５");
		arr.add("音６");
		
		Spinner spinSoundList = new Spinner(this);
		// soundNum is seeded from the step before the spinner is set, so saving without touching
		// the spinner keeps the step's sound.
		soundNum = wkKoumoku.getSoundNum();
		spinSoundList.setAdapter(arr);
		spinSoundList.setSelection(soundNum);

		spinSoundList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapter, View objView, int position, long id) {
				// ArrayAdapter's item id equals the position, so ids 0 to 5 line up with
				// mSoundVoice.
				soundNum = (int)id;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		lilMain.addView(spinSoundList);

		CheckBox cbxVib = new CheckBox(this);
		cbxVib.setEnabled(true);
		cbxVib.setText("バイブ");
		// vibFlg is seeded from the step, so saving without touching the box keeps its vibration
		// setting.
		if (wkKoumoku.getVib() == 1) {
			vibFlg = true;
    	} else {
    		vibFlg = false;
    	}
		cbxVib.setChecked(vibFlg);
		cbxVib.setVisibility(View.VISIBLE);
		cbxVib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				if (cb.isChecked()) {
					vibFlg = true;
				} else {
					vibFlg = false;
				}
			}
		});
		
		lilMain.addView(cbxVib);
		
		TextView vol_text = new TextView(this);
		vol_text.setText("音量（共通）");
		lilMain.addView(vol_text);
		
		// volMax is the music stream's highest volume step; vol is kept as a float share of it
		// scaled by the bar's 0 to 100 progress.
		volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// -1 marks a volume that was never saved.
		vol = preferences.getFloat("vol", -1);
		
		SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(100);
		if (vol == -1) {
			// With volMax 15 this gives 15/100*50 = 7.5, which is stored as a float and only cast
			// to a stream step when the alarm plays.
			vol = volMax/100*50;	// 初期値は50
			seekBar.setProgress(50);
			editor.putFloat("vol", vol);
			editor.commit();
		} else {
			// Turns the stored volume back into a bar position: 7.5*100/15 = 50.
			int progress = (int)(vol*100/volMax);
			seekBar.setProgress(progress);
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			@Override 
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) { 
			}
			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) { 
				// シークバーからタッチが離れた時に呼ばれる
				int nowProgress = seekBar.getProgress();
				// Stored only when the finger lifts, so dragging writes nothing; the one value
				// serves every step of every list.
				vol = volMax/100*nowProgress;
				
				// 音量をsharedに保存
				editor.putFloat("vol", vol);
				editor.commit();
			}
		});
		lilMain.addView(seekBar);
		
		setContentView(lilMain);
	}

	/**
	 * Shows allCsvFiles through FileIchiranArrayAdapter with position 0 as the header holding the
	 * new-file button; onCreate opens this screen first, and back and file deletion return to it.
	 */
	private void dspFileIchiran() {
		
		FileIchiranArrayAdapter arr = new FileIchiranArrayAdapter(this, R.layout.listview3);

        // 項目リスト取得
		// 頭の項目はアダプター設定上でのみ使用
        int acnt = allCsvFiles.size();
        for (int i=0; i<acnt; i++) {
    		File csvFile = allCsvFiles.get(i);
        	arr.add(csvFile);
        }
        
		ListView list = new ListView(this);
		list.setAdapter(arr);

		setContentView(list);
		
	}

	/**
	 * Form that creates an empty list file from the typed name; on success the new, empty step
	 * list opens in the editor, on failure the file list comes back.
	 */
	private void dspNewFile() {
		
		
		// 表示設定
		LinearLayout lilMain = new LinearLayout(this);
		lilMain.setOrientation (LinearLayout.VERTICAL);
		
		TextView tp = new TextView(this);
		tp.setText("新規ファイル名");
		tp.setTextSize(12);
		etFileName = new EditText(this);
		etFileName.setMaxLines(1);
		etFileName.setInputType(InputType.TYPE_CLASS_TEXT);

		Button btnD2 = new Button(this);
		btnD2.setText("消去");
		// 新規ファイルのクリアボタンの処理
        btnD2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	etFileName.setText("");
            }
        });

		TableLayout tbl = new TableLayout(this);
		tbl.setGravity(Gravity.CENTER);
		TableRow tr = new TableRow(this);
        tr.addView(tp);
        tr.addView(btnD2);
		tbl.addView(tr);
		lilMain.addView(tbl);

		lilMain.addView(etFileName);
		
		Button btnR = new Button(this);
		btnR.setText("戻　る");
		// 戻るボタンの押下時の処理
        btnR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dspFileIchiran();
            }
        });
		
		Button btnS = new Button(this);
		btnS.setText("生　成");
		// 生成ボタンの押下時の処理
		btnS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	SpannableStringBuilder sb = (SpannableStringBuilder) etFileName.getText();
    			// FileName is set before the checks, so getPath here and every later write use the
    			// typed name.
    			FileName = sb.toString();
            	// 空の新規ファイルを生成
            	try {
            		// An existing file of the same name is kept: making it fails instead of
            		// emptying that list.
            		if (getPath().exists()) {
            			throw new Exception();
            		}
            		// An empty string is written, leaving a zero-length file that reads back as a
            		// list holding only the header null.
            		fos = new FileOutputStream(getPath(), false);
            		osw = new OutputStreamWriter(fos, "UTF-8");
            		PrintWriter writer = new PrintWriter(osw);
            		writer.append("");
            		writer.close();
            		osw.close();
            		fos.close();
            	} catch ( Exception e ) {
            		// ファイル書き込み失敗時の記載
            		e.printStackTrace();
            		if (pw != null) {
            			pw.close();
            		}
            		if (osw != null) {
						try {
							osw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
            		}
            		if (fos != null) {
            			try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
            		}
        			Toast.makeText(acty, "ファイル生成に失敗しました。\nスマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。", Toast.LENGTH_LONG).show();
            		
            		dspFileIchiran();
            		return;
            	}
            	// ファイル一覧に新規ファイルを追加
            	allCsvFiles.add(getPath());
            	// The new file joins the file list so it shows after back without a rescan, and
            	// the step list starts with only the header null.
            	Koumokus = new ArrayList<Koumoku>();
            	Koumokus.add(null);
        		dspKoumokuHensyu();
            }
		});

		tbl = new TableLayout(this);
		tbl.setGravity(Gravity.CENTER);
		tr = new TableRow(this);
        tr.addView(btnR);
        tr.addView(btnS);
		tbl.addView(tr);
		lilMain.addView(tbl);
		
		setContentView(lilMain);
	}

	// 内容に編集あり(追加・変更・削除)の場合に書き込みを行う
	private void writeDataFile() {		
		// Rewrites the whole open file from Koumokus. Every name is checked before the file is
		// opened, because opening with append false empties it, so a refused name leaves the old
		// file as it was.
		try {
			Koumoku rec = null;
			// 先頭はnullのため1から
			for (int j=1; j<Koumokus.size(); j++) {
				rec = Koumokus.get(j);
				if (null != rec.getStepMei()) {
					//半角カンマが入っているとcsvのセパレータとして認識されてしまう
					//セパレータが複数あることになり、読み込み時にエラーとなる
					//そのためここでNGとする
					if (rec.getStepMei().indexOf(",") != -1) {
		        		throw new Exception();
					}
				}
			}
			fos = new FileOutputStream(getPath(), false);
			osw = new OutputStreamWriter(fos,"UTF-8");
			pw = new PrintWriter(osw);
			
			// 先頭はnullのため1から
			for (int j=1; j<Koumokus.size(); j++) {
				rec = Koumokus.get(j);				
				// A checked step named Warmup with 30 seconds, sound 2 and no vibration becomes
				// 1,Warmup,30,2,0, with a trailing comma that split drops when the file is read.
				pw.append(rec.getCheck() + "," + rec.getStepMei() + "," + rec.getCount() + "," + rec.getSoundNum() + "," + rec.getVib() + "," + "\n");
			}
			// Closing the PrintWriter flushes the text through the writer into the file.
			pw.close();
			osw.close();
			fos.close();
    	} catch ( Exception e ) {
    		// ファイル書き込み失敗時の記載
    		e.printStackTrace();
    		if (pw != null) {
    			pw.close();
    		}
    		if (osw != null) {
						try {
							osw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
    		}
    		if (fos != null) {
    			try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
    		}
    		Toast.makeText(acty, "ファイル書き込みに失敗しました。(半角カンマ(,)が入っていないか確認してください)\nまた、スマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。", Toast.LENGTH_LONG).show();
    		return;
    	}
	}
	/**
	 * Reads the file at position in allCsvFiles into a new list and replaces Koumokus only once
	 * every line has parsed; any bad line or number sets Koumokus to null, which the caller checks
	 * before opening the run screen.
	 */
	private void readDataFile(int position) {
		try {
			File f = allCsvFiles.get(position);
			fis = new FileInputStream(f);
			isr = new InputStreamReader(fis,"UTF-8");
			br = new BufferedReader(isr);

			// 項目リストの読み込み
			ArrayList<Koumoku> Koumokus2 = new ArrayList<Koumoku>();
			
			Koumokus2.add(null);	// 先頭のnullを追加
			String str = null;
			Koumoku rec = null;
			
			while (null != (str = br.readLine())) {
				// split drops trailing empty fields, so the written form 1,Warmup,30,2,0, gives
				// five parts; an empty line gives one part and fails the read.
				String[] strs = str.split(",");
				//要求５項目と４項目とが存在しうる
				if (5 == strs.length) {
					rec = new Koumoku();
					rec.setCheck(Integer.parseInt(strs[0]));
					rec.setStepMei(strs[1]);
					rec.setCount(Integer.parseInt(strs[2]));
					rec.setSoundNum(Integer.parseInt(strs[3]));
					rec.setVib(Integer.parseInt(strs[4]));
	
					Koumokus2.add(rec);
				} else if (4 == strs.length) {
					// Four-field rows have no vibration field, so setVib is not called for them.
					rec = new Koumoku();
					rec.setCheck(Integer.parseInt(strs[0]));
					rec.setStepMei(strs[1]);
					rec.setCount(Integer.parseInt(strs[2]));
					rec.setSoundNum(Integer.parseInt(strs[3]));

					Koumokus2.add(rec);
				} else {
	        		// Any other part count, such as a name holding a comma, fails the whole read.
	        		throw new Exception();
				}
			}
			
			//フィールドに設置
			Koumokus = Koumokus2;
			
			br.close();
			isr.close();
			fis.close();
		} catch (Exception e) {
			Toast.makeText(acty, "ファイル読み込みに失敗しました。\nスマホの「設定」から「アプリの権限」を選択し、当アプリの「ストレージ」をＯＮにしてください。", Toast.LENGTH_LONG).show();
			Koumokus = null;
			
			e.printStackTrace();
			if (br != null) {
				try {
					br.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	/**
	 * Makes the ListTimer folder if it is missing, then returns the path FileName plus .csv inside
	 * it; the file itself may not exist yet.
	 */
	private File getPath() {
    	String str = this.getExternalFilesDir(null).getPath() + "/ListTimer";
        File file = new File(str);
        if (!file.exists()) {
        	file.mkdir(); // ディレクトリ作成
        }
    	str = this.getExternalFilesDir(null).getPath() + "/ListTimer" + "/" + FileName + ".csv";
    	File file2 = new File(str);
    	return file2;
    }
	// 行削除の際のダイアログ表示
	private void dspDialogDelData(int pos) {
		// pos is an editor row's Koumokus index, 1 or more; OK removes that step, rewrites the
		// file and redraws the editor.
		delPos = pos;
		
		//AlertDialog.Builderのコンストラクタの引数にはApplication contextではなく、Activity contextを渡す
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("削除確認");
		builder.setMessage("削除します。\nよろしいですか？");  
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// Copied when the listener is built, so this dialog keeps its own position even if
			// delPos changes later.
			private int pos = delPos;
			public void onClick(DialogInterface dialog, int which){
				Koumokus.remove(pos);
				writeDataFile();
				dspKoumokuHensyu();
			}
		});  
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
			}
		});
		
		builder.show();
	}
	// ファイル削除
	private void dspDialogDelFile(int pos) {
		// OK removes the chosen entry from allCsvFiles, deletes that file on disk and redraws the
		// file list.
		delPos = pos;
		
		//AlertDialog.Builderのコンストラクタの引数にはApplication contextではなく、Activity contextを渡す
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("削除確認");
		builder.setMessage("削除します。\nよろしいですか？");  
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			private int pos = delPos;
			public void onClick(DialogInterface dialog, int which){
	        	if (allCsvFiles.size() != 0) {
	        		File csvFileD = allCsvFiles.remove(pos);
                    csvFileD.delete();
	        	}
	        	
	    		dspFileIchiran();
			}
		});  
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
			}
		});
		
		builder.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Ids 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "プライバシーポリシー");
		menu.add(Menu.NONE, 2, Menu.NONE, "Example Home Page");
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Each item swaps the whole screen for the WebView layout and loads a page into it;
			// only the second page gets JavaScript enabled.
			setContentView(R.layout.main);
			WebView webview = (WebView)findViewById(R.id.webview);
			webview.loadUrl("https://homepage.example/android_appli/ex/privacy_policy.html");
			
			break;
		case 2:
			setContentView(R.layout.main);
			WebView webview2 = (WebView)findViewById(R.id.webview);
			webview2.getSettings().setJavaScriptEnabled(true); 
			webview2.loadUrl("https://homepage.example/home/");
			
			break;
		default :
			break;
		}
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true keeps the menu shown.
		return true;
	}

	/**
	 * Handles each tick broadcast from MainService: shows the remaining count and, when it reaches
	 * 0, sounds the alarm and moves the run to the next checked step, stopping or looping after
	 * the last row.
	 */
	private class TimerMainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// カウントダウン通知受信時の処理
			long timeCount = intent.getLongExtra(MainService.DATA, -1);
			// While paused the timer text is left as it was; the count is still read, so a 0 still
			// triggers the alarm.
			if (pauseFlg == false) {
				textViewCnt.setText(FileName + "\n[タイマ]\n" + timeCount + "\n\n");
			}
			
			// カウント数が0になった
			if (0 == timeCount) {
				// スレッドに保持させる音量を退避
		        musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		        // Saved so the thread below can restore them after the alarm has changed them.
		        ringerMode = audioManager.getRingerMode();
				// スレッド内で0.5秒後に再び音量を戻すスレッドを設定
		        trd = new Thread(new Runnable() {
					@Override
					public void run() {
			            try {
			            	// The restore waits 500 ms on its own thread, so the receiver does not
			            	// block.
			            	Thread.sleep(500);
			            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
			            	audioManager.setRingerMode(ringerMode);
			            } catch (Exception e) {
			                e.printStackTrace();
			            }
					}
		        });
		        
				// 音量を設定された値に設定
		        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) vol, 0);
		        // SoundPoolの再生、上記の音量を元に戻すスレッドの開始
				mSePlayer.play(mSoundVoice[ soundNum ], 1.0f, 1.0f, 0, 0, 1.0f);
		        // The stream volume was set to (int) vol before play, so a stored 7.5 sounds at
		        // step 7; SoundPool plays at full level within that stream volume.
		        trd.start();
				
				// 振動の設定チェックが入っていた場合振動
		        if (vibFlg == true) {
		        	Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		        	
		        	// Also switches the device ringer mode to vibrate; the thread above switches it
		        	// back.
		        	audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		        	VibrationEffect effect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);
		        	vib.vibrate(effect);
		        }
		        
				// The last-row test uses allTVs' size, so it depends on the run screen having
				// collected one view per row.
				if (line == (allTVs.size()-1)) {
					if (loopFlg == true) {
						allTVs.get(line).setBackgroundColor(Color.BLACK);
						allTVs.get(line).setTextColor(Color.WHITE);
						// The scan starts at 1, just past the header null, and takes the first
						// checked step; if none is checked a toast asks for one and no new
						// countdown starts.
						line = 1;
						// 最終行に達したので先頭の有効行から再開する
						while (true) {
							if (line < Koumokus.size()) {
								if (Koumokus.get(line).getCheck() == 1) {
									
									// Starting a step reloads its seconds, the stored volume, its
									// sound and its vibration, so the next alarm matches that
									// step.
									count = Koumokus.get(line).getCount();
									timerMainService.startCounting(count);
									countFlg = true;
									
									allTVs.get(line).setBackgroundColor(Color.YELLOW);
									allTVs.get(line).setTextColor(Color.BLACK);
									vol = preferences.getFloat("vol", 0);
									soundNum = Koumokus.get(line).getSoundNum();
			    					if (Koumokus.get(line).getVib() == 1) {
			    						vibFlg = true;
			    					} else {
			    						vibFlg = false;
			    					}
									break;
								} else {
									line++;
								}
							} else {
								Toast.makeText(acty, "有効チェックを入れてください", Toast.LENGTH_LONG).show();
								break;
							}
						}
					} else {
						// Without looping the run ends after the last row: the service stops
						// counting and the row loses its highlight.
						timerMainService.stopCounting();
						countFlg = false;
						pauseFlg = false;
						textViewCnt.setTextColor(Color.WHITE);
						allTVs.get(line).setBackgroundColor(Color.BLACK);
						allTVs.get(line).setTextColor(Color.WHITE);
					}
				} else {
					allTVs.get(line).setBackgroundColor(Color.BLACK);
					allTVs.get(line).setTextColor(Color.WHITE);
					// Skips unchecked steps; passing the end stops the service and returns without
					// starting another step.
					while (true) {
						line++;
						if (line < Koumokus.size()) {
							if (Koumokus.get(line).getCheck() == 1) {
								break;
							}
						} else {
							timerMainService.stopCounting();
							countFlg = false;
							pauseFlg = false;
							textViewCnt.setTextColor(Color.WHITE);
							return;
						}
					}
							
					// Same start sequence as the loop branch, for the next checked step found
					// above.
					count = Koumokus.get(line).getCount();
					timerMainService.startCounting(count);
					countFlg = true;
					
					allTVs.get(line).setBackgroundColor(Color.YELLOW);
					allTVs.get(line).setTextColor(Color.BLACK);
					vol = preferences.getFloat("vol", 0);
					soundNum = Koumokus.get(line).getSoundNum();
					if (Koumokus.get(line).getVib() == 1) {
						vibFlg = true;
					} else {
						vibFlg = false;
					}
				
				}
			}
		}
	}
	
	/**
	 * Draws the editor rows from one layout: position 0 as the header with title, add and back,
	 * every other position as a step with up, down and delete buttons and a tappable name.
	 */
	private class KoumokuHensyuArrayAdapter extends ArrayAdapter<Koumoku> {
		
		private LayoutInflater inflater;
		private int layout;
		/**
		 * Position of the row being drawn; each listener copies it into its own pos when built,
		 * since later getView calls overwrite it.
		 */
		private int selKoumokuNum = 0;
		
		public KoumokuHensyuArrayAdapter(Context context, int layout) {
			super(context, layout);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = layout;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			// A recycled view may come from the other kind of row, so each branch sets the
			// visibility and enabled state of every control.
			if (null == convertView) {
				view = inflater.inflate(layout, null);
			} else {
				view = convertView;
			}
			
			if (0 == position) {
				Button btnU = (Button) view.findViewById(R.id.btnUp);
				btnU.setEnabled(false);
				btnU.setVisibility(View.INVISIBLE);
				Button btnD = (Button) view.findViewById(R.id.btnDwn);
				btnD.setEnabled(false);
				btnD.setVisibility(View.INVISIBLE);
				TextView tpBr = (TextView) view.findViewById(R.id.tvBr);
				tpBr.setEnabled(false);
				tpBr.setVisibility(View.INVISIBLE);
				Button btnY = (Button) view.findViewById(R.id.btnDel);
				btnY.setEnabled(false);
				btnY.setVisibility(View.INVISIBLE);
				
				TextView title = (TextView) view.findViewById(R.id.tvKoumoku);
				title.setText(FileName + "\n[編集]");
				title.setTextColor(Color.RED);
				title.setTextSize(12);
				title.setGravity(Gravity.CENTER);
				
				Button btnAdd = (Button) view.findViewById(R.id.btnAdd);
				btnAdd.setText("追加");
				btnAdd.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	dspNaiyouHensyu(null);
		            }
		        });
				Button btnRet = (Button) view.findViewById(R.id.btnRet);
				btnRet.setText("戻る");
				btnRet.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	dspKoumokuIchiran();
		            }
		        });
				btnAdd.setEnabled(true);
				btnAdd.setVisibility(View.VISIBLE);
				btnRet.setEnabled(true);
				btnRet.setVisibility(View.VISIBLE);

				TextView countTitle = (TextView) view.findViewById(R.id.tvCount);
				countTitle.setTextColor(Color.WHITE);
				countTitle.setGravity(Gravity.LEFT);
				String countTitleText = "";
				countTitle.setText(countTitleText);
				countTitle.setTextSize(12);
				
			} else {
				

				
				selKoumokuNum = position;
				// Arrow buttons get a fixed 60 by 100 pixel size; delete gets 120 by 100 below.
				LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(60, 100);
				wlp.setMargins(0, 0, 0, 0);
				Button btnU = (Button) view.findViewById(R.id.btnUp);
				btnU.setEnabled(true);
				btnU.setVisibility(View.VISIBLE);
				Button btnD = (Button) view.findViewById(R.id.btnDwn);
				btnD.setEnabled(true);
				btnD.setVisibility(View.VISIBLE);
				TextView tpBr = (TextView) view.findViewById(R.id.tvBr);
				tpBr.setEnabled(true);
				tpBr.setVisibility(View.VISIBLE);
				Button btnY = (Button) view.findViewById(R.id.btnDel);
				btnY.setEnabled(true);
				btnY.setVisibility(View.VISIBLE);
				
				Button btnUp = (Button) view.findViewById(R.id.btnUp);
				btnUp.setText("↑");
				btnUp.setLayoutParams(wlp);
				btnUp.setOnClickListener(new View.OnClickListener() {
					private int pos = selKoumokuNum;
		        	@Override
		        	public void onClick(View v) {
		        		// pos above 1 keeps the first step from moving onto the header null.
		        		if (pos > 1) {
		        			// 一つ上の項目と入れ替えてストレージに書き込む
		        			Koumoku rec1 = Koumokus.remove(pos-1);
		        			// Removing the entry above and putting it back at pos swaps the two:
		        			// in [null,A,B,C] with pos 2, A is removed and reinserted at 2, giving
		        			// [null,B,A,C].
		        			Koumokus.add(pos, rec1);
			            	writeDataFile();
			            	dspKoumokuHensyu();
		        		}
		        	}
				});
				Button btnDwn = (Button) view.findViewById(R.id.btnDwn);
				btnDwn.setText("↓");
				btnDwn.setLayoutParams(wlp);
				btnDwn.setOnClickListener(new View.OnClickListener() {
					private int pos = selKoumokuNum;
		        	@Override
		        	public void onClick(View v) {
		        		// pos below size-1 stops at the last step.
		        		if (pos < Koumokus.size()-1) {
		        			// 一つ下の項目と入れ替えてストレージに書き込む
		        			Koumoku rec1 = Koumokus.remove(pos);
		        			// In [null,A,B,C] with pos 1, A is removed and reinserted at 2, giving
		        			// [null,B,A,C].
		        			Koumokus.add(pos+1, rec1);
			            	writeDataFile();
			            	dspKoumokuHensyu();
		        		}
		        	}
				});
				
				wlp = new LinearLayout.LayoutParams(120, 100);
				wlp.setMargins(0, 0, 0, 0);
				Button btnDel = (Button) view.findViewById(R.id.btnDel);
				btnDel.setText("削除");
				btnDel.setLayoutParams(wlp);
				btnDel.setOnClickListener(new View.OnClickListener() {
					private int pos = selKoumokuNum;
		        	@Override
		        	public void onClick(View v) {
		        		dspDialogDelData(pos);
		        	}
				});
				
				TextView title = (TextView) view.findViewById(R.id.tvKoumoku);
				title.setTextColor(Color.WHITE);
				title.setGravity(Gravity.LEFT);
	            // 項目リスト取得
				String titleText = "  "+Koumokus.get(position).getStepMei(); 
				title.setText(titleText);
				title.setTextSize(12);
				// タイトル時の編集ボタン処理
				title.setOnClickListener(new View.OnClickListener() {
					// Tapping the name opens this list entry itself in the edit form, so a save
					// changes it in place.
					private int pos = selKoumokuNum;
		            @Override
		            public void onClick(View v) {
		            	dspNaiyouHensyu(Koumokus.get(pos));
		            }
		        });
				
				Button btnAdd = (Button) view.findViewById(R.id.btnAdd);
				btnAdd.setEnabled(false);
				btnAdd.setVisibility(View.INVISIBLE);
				Button btnRet = (Button) view.findViewById(R.id.btnRet);
				btnRet.setEnabled(false);
				btnRet.setVisibility(View.INVISIBLE);

				TextView countTitle = (TextView) view.findViewById(R.id.tvCount);
				countTitle.setTextColor(Color.WHITE);
				countTitle.setGravity(Gravity.LEFT);
	            // 項目リスト取得
				String countTitleText = " "+Koumokus.get(position).getCount(); 
				countTitle.setText(countTitleText);
				countTitle.setTextSize(12);
			}
			
			return view;
		}
		@Override
		public void add(Koumoku object) {
			super.add(object);
		}
	}
	
	/**
	 * Draws the file list: position 0 is the header with the new-file button, others show a file
	 * name with a delete button, and tapping a name loads that file and opens the run screen.
	 */
	private class FileIchiranArrayAdapter extends ArrayAdapter<File> {
		
		private LayoutInflater inflater;
		private int layout;
		private int selFileNum = 0;
		
		public FileIchiranArrayAdapter(Context context, int layout) {
			super(context, layout);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = layout;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			if (null == convertView) {
				view = inflater.inflate(layout, null);
			} else {
				view = convertView;
			}
			
			if (position == 0) {
				Button btnDel = (Button) view.findViewById(R.id.btnFileDel);
				btnDel.setEnabled(false);
				btnDel.setVisibility(View.INVISIBLE);
				
				TextView title = (TextView) view.findViewById(R.id.tvFileName);
				
				title.setText("《CSVファイル一覧》");
				title.setTextSize(12);
				title.setGravity(Gravity.CENTER);
				
				Button btnAdd = (Button) view.findViewById(R.id.btnFileMake);
				btnAdd.setText("新規");
				btnAdd.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	dspNewFile();
		            }
		        });
				Button btnRet = (Button) view.findViewById(R.id.btnRet);
				btnRet.setEnabled(false);
				btnRet.setVisibility(View.INVISIBLE);

			} else {
				// Copied into each listener's pos below, as in the other adapters, since later
				// rows overwrite it.
				selFileNum = position;

				Button btnDel = (Button) view.findViewById(R.id.btnFileDel);
				btnDel.setText("削除");
				btnDel.setOnClickListener(new View.OnClickListener() {
					private int pos = selFileNum;
		        	@Override
		        	public void onClick(View v) {
		        		dspDialogDelFile(pos);
		        	}
				});
				
				TextView title = (TextView) view.findViewById(R.id.tvFileName);
				title.setGravity(Gravity.LEFT);
	            // ファイルリスト取得
				String titleText = "  "+allCsvFiles.get(position).getName(); 
				title.setText(titleText);
				title.setTextSize(12);
				
				// ファイル名選択時の明細読み込み・処理始まりへ
				title.setOnClickListener(new View.OnClickListener() {
					private int pos = selFileNum;
					@Override
		            public void onClick(View v) {
						// Strips the "csv" suffix that the scan accepted, with its dot, so getPath can
						// add ".csv" back when the file is written.
						FileName = allCsvFiles.get(pos).getName().replaceFirst("(?i)\\.?csv$", "");
		            	// 既存のファイルより項目リスト追加
		            	readDataFile(pos);
		    			// readDataFile leaves Koumokus null on failure, so the run screen opens
		    			// only for a file that read fully; otherwise the file list stays.
		    			if (null != Koumokus) {
		            		dspKoumokuIchiran();
			            }
		        	}
		        });
				
				Button btnAdd = (Button) view.findViewById(R.id.btnFileMake);
				btnAdd.setEnabled(false);
				btnAdd.setVisibility(View.INVISIBLE);

				Button btnRet = (Button) view.findViewById(R.id.btnRet);
				btnRet.setEnabled(false);
				btnRet.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}
		@Override
		public void add(File object) {
			super.add(object);
		}
	}
	
	/**
	 * Draws the run screen: position 0 holds the timer text, the edit and back buttons and the
	 * loop box; every other position is a step row with its name, check box and seconds, and
	 * tapping the name starts or stops that step.
	 */
	private class KoumokuIchiranArrayAdapter extends ArrayAdapter<Koumoku> {
		
		private LayoutInflater inflater;
		private int layout;
		private int selKoumokuNum = 0;
		
		public KoumokuIchiranArrayAdapter(Context context, int layout) {
			super(context, layout);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = layout;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			if (null == convertView) {
				view = inflater.inflate(layout, null);
			} else {
				view = convertView;
			}
			TextView title = (TextView) view.findViewById(R.id.TextView02);
			if (0 == position) {
				
				// Kept in a field so the receiver can write each tick into the header's timer
				// text.
				textViewCnt = (TextView) view.findViewById(R.id.TextView01);
				textViewCnt.setText(FileName + "\n[タイマ]\n--\n\n");
				textViewCnt.setBackgroundColor(Color.BLACK);
				textViewCnt.setTextSize(12);
				textViewCnt.setTextColor(Color.WHITE);
				textViewCnt.setGravity(Gravity.CENTER);
				// タイマ領域クリック時の処理
				textViewCnt.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// Pausing works only while a step counts; otherwise a toast asks for a row
		            	// to start from.
		            	if (countFlg) {
		            		pauseFlg = !pauseFlg;
		                	if (pauseFlg) {
		                		textViewCnt.setTextColor(Color.GRAY);
		                		Toast.makeText(acty, "一時停止", Toast.LENGTH_LONG).show();
		                	} else {
		                		textViewCnt.setTextColor(Color.WHITE);
		                	}
			            	// The service gets the same flag, and the receiver stops updating the
			            	// text while it is set.
			            	timerMainService.setPauseFlg(pauseFlg);
		            	} else {
		            		Toast.makeText(acty, "開始行をタッチしてください", Toast.LENGTH_LONG).show();
		            	}
		            }
		        });
				
				Button btnEdt = (Button) view.findViewById(R.id.btnEdt);
				btnEdt.setText("編集");
				btnEdt.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	dspKoumokuHensyu();
		            }
		        });
				Button btnRet = (Button) view.findViewById(R.id.btnRet);
				btnRet.setText("戻る");
				btnRet.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// The run ends with its list, so its rows don't index another list.
		            	timerMainService.stopCounting();
		            	pauseFlg = false;
		            	dspFileIchiran();
		            }
		        });

				CheckBox cbxLoop = (CheckBox) view.findViewById(R.id.checkbox);
				cbxLoop.setEnabled(true);
				// The box is set from loopFlg, so the loop choice survives redraws of the header.
				cbxLoop.setChecked(loopFlg);
				cbxLoop.setVisibility(View.VISIBLE);
				cbxLoop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						if (cb.isChecked()) {
							Toast.makeText(acty, "繰り返し：ON", Toast.LENGTH_LONG).show();
							loopFlg = true;
						} else {
							Toast.makeText(acty, "繰り返し：OFF", Toast.LENGTH_LONG).show();
							loopFlg = false;
						}
					}
				});

				btnEdt.setEnabled(true);
				btnEdt.setVisibility(View.VISIBLE);
				btnRet.setEnabled(true);
				btnRet.setVisibility(View.VISIBLE);
				
				title.setText("");
				title.setTextSize(12);
				title.setBackgroundColor(Color.BLACK);
				title.setTextColor(Color.WHITE);
				title.setGravity(Gravity.RIGHT);
			} else {
				
				TextView stepView = (TextView) view.findViewById(R.id.TextView01);
				selKoumokuNum = position;
				stepView.setText(Koumokus.get(position).getStepMei());
				stepView.setTextSize(12);
				stepView.setBackgroundColor(Color.BLACK);
				stepView.setTextColor(Color.WHITE);
				stepView.setGravity(Gravity.LEFT);
				// 行クリック時の処理
				stepView.setOnClickListener(new View.OnClickListener() {
					private int pos = selKoumokuNum;
		            @Override
		            public void onClick(View v) {
		            	// Tapping the running row stops it, tapping a checked row while idle
		            	// starts it there, and a tap on any other row while counting does nothing.
		            	if ((countFlg == true) && (line == pos)) {
		            		// カウント中の行をタッチした場合は停止する
							timerMainService.stopCounting();
							countFlg = false;
							pauseFlg = false;
							textViewCnt.setTextColor(Color.WHITE);
							
							allTVs.get(line).setBackgroundColor(Color.BLACK);
							allTVs.get(line).setTextColor(Color.WHITE);
						} else if (countFlg == false) {
			            	// 有効行でない場合は何もしない
							if (0 == Koumokus.get(pos).getCheck()) {
				    			return;
							}
							count = Koumokus.get(pos).getCount();
							timerMainService.startCounting(count);
							line = pos;
							countFlg = true;

							allTVs.get(line).setBackgroundColor(Color.YELLOW);
							allTVs.get(line).setTextColor(Color.BLACK);
							vol = preferences.getFloat("vol", 0);
							soundNum = Koumokus.get(line).getSoundNum();
			    			if (Koumokus.get(line).getVib() == 1) {
			    				vibFlg = true;
			    			} else {
			    				vibFlg = false;
			    			}
		            	}
		            }
		        });
				
				// A view already held in TextViewbk is not appended again when the list redraws
				// its rows.
				if (null == TextViewbk) {
					TextViewbk = stepView;
				} else if (stepView != TextViewbk) {
					allTVs.add(stepView);
				}

				CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
	            // 項目リスト取得
	    		Koumoku rec = Koumokus.get(position);
				if (rec.getCheck() == 1) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				cb.setEnabled(true);
				cb.setVisibility(View.VISIBLE);
				// The row's own check box sets whether the run stops on this step or skips it.
				cb.setOnClickListener(new View.OnClickListener() {
					private int pos = selKoumokuNum;
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						if (cb.isChecked()) {
    		    			Koumoku rec = Koumokus.get(pos);
                			rec.setCheck(1);
						} else {
    		    			Koumoku rec = Koumokus.get(pos);
                			rec.setCheck(0);
						}
						// Written at once, so the check state is kept in the file without going
						// through the editor.
						writeDataFile();
					}
				});
				
				Button btnEdt = (Button) view.findViewById(R.id.btnEdt);
				btnEdt.setEnabled(false);
				btnEdt.setVisibility(View.INVISIBLE);
				Button btnRet = (Button) view.findViewById(R.id.btnRet);
				btnRet.setEnabled(false);
				btnRet.setVisibility(View.INVISIBLE);

				
				// The step's seconds, shown right-aligned beside its name.
				title.setText(""+Koumokus.get(position).getCount());
				title.setBackgroundColor(Color.BLACK);
				title.setTextColor(Color.WHITE);
				title.setGravity(Gravity.RIGHT);
			}
			
			return view;
		}
		@Override
		public void add(Koumoku object) {
			super.add(object);
		}
	}
}
