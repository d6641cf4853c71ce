/*
 * Lists the files ending in "mp3" or "MP3" in the Music folder of external storage and plays them
 * with one MediaPlayer. onCreate checks storage, filters the folder's entries, fills the ListView
 * and wires the six buttons. List taps and the previous/next buttons all go through selectMusic,
 * which highlights the row, resets the player and starts the chosen file. The field select holds
 * the current index into musicList and is shared by these paths. A startup error shows a dialog
 * whose OK button closes the activity, and the player is paused in onPause and released in
 * onDestroy.
 */
package net.lanbera.musicplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One object acts as listener for the buttons, the list and the alert dialog, so each onClick
 * overload is told apart by its parameter types.
 */
public class MusicPlayer extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	// ボタンに付ける変数
	ImageButton b_previous, b_rew, b_pause, b_play, b_ff, b_next;
	// ファイルリスト
	ListView listView;
	// スレクトされたファイルの番号
	int select = 0;
	// 音楽ファイルのパス
	String musicPath;
	// 音楽ファイルリスト
	String[] musicList;
	// MediaPlayer
	MediaPlayer mp;

	// ここで各ボタンの初期化を行う
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 基本おまじない
		super.onCreate(savedInstanceState);
		// メインのレイアウトを適用
		setContentView(R.layout.main);

		// MediaPlayerの生成
		mp = new MediaPlayer();
		// エラー処理
		if (mp == null) {
			// 無かった時
			myAlert(getResources().getString(R.string.error_mp));
		} else if (!sdcardReadReady()) {
			// 外部ストレージがない時
			myAlert(getResources().getString(R.string.error_sd));
		} else {
			// 音楽のパスの取得
			String rootDir = Environment.getExternalStorageDirectory()
					.getPath();
			File musicDir = new File(rootDir + "/Music");
			// File.list returns null when the folder is missing or unreadable, and returns bare
			// names, which is why musicPath gets a trailing slash.
			musicList = musicDir.list();

			if (musicList != null) {
				// 音楽ディレクトリが読めた時の処理
				musicPath = musicDir.getPath() + "/";
				// mp3ファイルだけを抽出する
				List<String> mp3List = new ArrayList<String>();
				for (String s : musicList) {
					// endsWith is case-sensitive, so "a.mp3" and "B.MP3" are kept but "c.Mp3" is
					// dropped.
					if (s.endsWith("MP3") || s.endsWith("mp3")) {
						mp3List.add(s);
					}
				}
				// musicList is replaced by the filtered array so list positions match the indices
				// selectMusic uses.
				musicList = mp3List.toArray(new String[0]);

				// リストビューの設定
				listView = (ListView) findViewById(R.id.ListView01);
				// 音楽リストの入った配列からリストアダプタを作成
				listView.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, musicList));
				// リスナー設定
				listView.setOnItemClickListener(this);

				// ボタンの設定
				b_previous = (ImageButton) findViewById(R.id.ImageButton01);
				b_rew = (ImageButton) findViewById(R.id.ImageButton02);
				b_pause = (ImageButton) findViewById(R.id.ImageButton03);
				b_play = (ImageButton) findViewById(R.id.ImageButton04);
				b_ff = (ImageButton) findViewById(R.id.ImageButton05);
				b_next = (ImageButton) findViewById(R.id.ImageButton06);

				// リスナー設定
				b_previous.setOnClickListener(this);
				b_rew.setOnClickListener(this);
				b_pause.setOnClickListener(this);
				b_play.setOnClickListener(this);
				b_ff.setOnClickListener(this);
				b_next.setOnClickListener(this);

			} else {
				// ないとき・読めないとき
				myAlert(getResources().getString(R.string.error_file));
			}
		}
	}

	// アイテムをクリックしたときの処理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == listView) {
			selectMusic(position);
		}
	}

	// 音楽を選択したときの処理
	private void selectMusic(int newSelect) {
		// 選択したものの背景色の設定（画面外の行は子ビューがない）
		int first = listView.getFirstVisiblePosition();
		// getChildAt counts only visible rows, so positions are shifted by the first visible one;
		// with first = 4 and select = 6 the old row is child 2.
		View oldView = listView.getChildAt(select - first);
		if (oldView != null) {
			oldView.setBackgroundColor(getResources().getColor(
					android.R.color.background_dark));
		}
		View newView = listView.getChildAt(newSelect - first);
		if (newView != null) {
			newView.setBackgroundColor(Color.GREEN);
		}
		// select is updated before the path is built from it below.
		select = newSelect;

		// MediaPlayer
		mp.stop();
		// reset returns the player to the idle state, which setDataSource requires after a
		// previous track.
		mp.reset();

		// If setDataSource or the synchronous prepare throws, start is skipped and nothing plays,
		// but the row is still highlighted.
		try {
			// For example, ".../Music/" plus "a.mp3" gives the full file path.
			mp.setDataSource(musicPath + musicList[select]);
			mp.prepare();
			// スタートする（読み込めた時だけ）
			mp.start();
		} catch (Exception e) {
		}
	}

	// 外部ストレージが存在するかをboolでリターン
	private boolean sdcardReadReady() {
		// A read-only mount also counts, since the app only reads files.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// アラートを表示して終了する
	private void myAlert(String str) {
		// Passing this as the button listener sends the OK tap to onClick(DialogInterface, int).
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(str)
				.setNeutralButton("OK", this)
				.show();
	}

	// ボタンを押した時の処理
	@Override
	public void onClick(View v) {
		// どのボタンがクリックされたか
		if (v == b_previous) {
			// 前へを押したとき
			if (select == 0) {
				// 先頭の場合は末尾に設定
				selectMusic(musicList.length - 1);
			} else {
				// それ以外ではselectを更新
				selectMusic(select - 1);
			}
		} else if (v == b_rew) {
			// 戻る 3000ミリ秒
			mp.seekTo(mp.getCurrentPosition() - 3000);
		} else if (v == b_pause) {
			// ポーズ
			mp.pause();
		} else if (v == b_play) {
			// 再生
			mp.start();
		} else if (v == b_ff) {
			// 進む 3000ミリ秒
			mp.seekTo(mp.getCurrentPosition() + 3000);

		} else if (v == b_next) {
			// 次へを押したとき
			if (select == musicList.length - 1) {
				// 末尾の場合は先頭に設定
				selectMusic(0);
			} else {
				// それ以外ではselectを更新
				selectMusic(select + 1);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// アラートを消して終了
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			// Closing the dialog and then finishing ends the activity after any startup error.
			dialog.dismiss();
			finish();
		}
	}

	// 一時停止の時の処理
	@Override
	protected void onPause() {
		// Playback is paused, not stopped, so the play button can resume from the same position.
		super.onPause();
		// MediaPlayerの一時停止（戻ったら再生ボタンで続きから）
		mp.pause();
	}

	// 終了時の処理
	@Override
	protected void onDestroy() {
		// After release the player cannot be used again, so this must come last in the lifecycle.
		super.onDestroy();
		// MediaPlayerの解放
		mp.release();
	}
}
