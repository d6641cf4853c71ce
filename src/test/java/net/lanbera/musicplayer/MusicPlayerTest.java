/*
 * Robolectric tests drive the MusicPlayer activity end to end. Each test sets the shadow
 * external-storage state, creates empty files in the Music folder with shadow media info, builds
 * the activity, then clicks rows or buttons and checks the shadow MediaPlayer's data source, state
 * and position. Time advances only by idling the main looper, so playback position grows by
 * exactly the idled milliseconds.
 */
package net.lanbera.musicplayer;

import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	/**
	 * Kept so tests can later drive pause, resume, stop and destroy on the same activity.
	 */
	ActivityController<MusicPlayer> controller;
	MusicPlayer a;

	// ストレージの状態とMusicフォルダのファイルを用意して起動する（filesがnullならフォルダなし）
	private void start(String state, String... files) throws Exception {
		ShadowEnvironment.setExternalStorageState(state);
		if (files != null) {
			File dir = new File(getExternalStorageDirectory(), "Music");
			dir.mkdirs();
			for (String f : files) {
				new File(dir, f).createNewFile();
				// Registers a 60000 ms duration for this exact path so the shadow player can load
				// it.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/" + f),
						new ShadowMediaPlayer.MediaInfo(60000, 0));
			}
		}
		// setup() takes the activity through create, start and resume before any test step.
		controller = Robolectric.buildActivity(MusicPlayer.class).setup();
		a = controller.get();
		// Runs tasks already posted during startup without moving the clock.
		play(0);
	}

	private void click(int row) {
		// The row index is passed as both position and id, with no clicked view.
		a.listView.performItemClick(null, row, row);
	}

	private void play(long ms) {
		// The shadow player's position follows this clock, so play(5000) after a start yields
		// position 5000.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private void assertPlaying(String name) {
		// Matches only if musicPath ends with a separator, since start registers dir + "/" + name.
		assertEquals(DataSource.toDataSource(a.musicPath + name), shadowOf(a.mp).getDataSource());
		assertEquals(STARTED, shadowOf(a.mp).getState());
	}

	@Test
	public void listsOnlyMp3Files() throws Exception {
		start(MEDIA_MOUNTED, "a.mp3", "b.MP3", "c.txt");
		assertEquals(2, a.listView.getCount());
		// Compared as sets because listing order is not fixed; the upper-case "b.MP3" must also
		// count.
		assertEquals(Set.of("a.mp3", "b.MP3"), Set.of(a.musicList));
	}

	@Test
	public void tapPlaysRowAndTurnsItGreen() throws Exception {
		start(MEDIA_MOUNTED, "a.mp3", "b.mp3");
		click(1);
		assertPlaying(a.musicList[1]);
		// 0xff00ff00 is opaque green; getChildAt(1) works because all rows are on screen.
		assertEquals(0xff00ff00, ((ColorDrawable) a.listView.getChildAt(1).getBackground()).getColor());
		// 読み込めないファイルは再生しない（落ちない）
		ShadowMediaPlayer.addException(DataSource.toDataSource(a.musicPath + a.musicList[0]), new IOException());
		click(0);
		// IDLE, not STARTED, is expected after the failed load.
		assertEquals(IDLE, shadowOf(a.mp).getState());
	}

	@Test
	public void nextAndPreviousWrapAround() throws Exception {
		start(MEDIA_MOUNTED, "a.mp3", "b.mp3", "c.mp3");
		click(2);
		// From the last row (2), next wraps to row 0, and previous from 0 wraps back to 2.
		a.b_next.performClick();
		assertPlaying(a.musicList[0]);
		a.b_previous.performClick();
		assertPlaying(a.musicList[2]);
	}

	@Test
	public void fastForwardAndRewindMoveThreeSeconds() throws Exception {
		start(MEDIA_MOUNTED, "a.mp3");
		click(0);
		play(5000);
		a.b_ff.performClick();
		play(0);
		// 5000 + 3000 = 8000; play(0) first lets the seek finish.
		assertEquals(8000, a.mp.getCurrentPosition());
		a.b_rew.performClick();
		play(0);
		// 8000 − 3000 = 5000.
		assertEquals(5000, a.mp.getCurrentPosition());
	}

	@Test
	public void pauseHoldsAndPlayResumes() throws Exception {
		start(MEDIA_MOUNTED, "a.mp3");
		click(0);
		play(5000);
		a.b_pause.performClick();
		play(2000);
		// The 2000 ms spent paused add nothing.
		assertEquals(5000, a.mp.getCurrentPosition());
		a.b_play.performClick();
		play(1000);
		// 5000 + 1000 after resuming.
		assertEquals(6000, a.mp.getCurrentPosition());
	}

	@Test
	public void leavingPausesAndDestroyReleases() throws Exception {
		start(MEDIA_MOUNTED, "a.mp3");
		// 実機と同じく、できない状態での呼び出しはエラーにする
		shadowOf(a.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		click(0);
		// Leaving the activity must pause the player.
		controller.pause();
		assertEquals(PAUSED, shadowOf(a.mp).getState());
		controller.resume();
		a.b_play.performClick();
		assertPlaying("a.mp3");
		controller.pause().stop().destroy();
		// Destroy must release the player, leaving it in END.
		assertEquals(END, shadowOf(a.mp).getState());
	}

	@Test
	public void unmountedStorageAlertsAndOkCloses() throws Exception {
		start(MEDIA_REMOVED, "a.mp3");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.app_name), shadowOf(d).getTitle());
		assertEquals(a.getString(R.string.error_sd), shadowOf(d).getMessage());
		// The neutral button is the dialog's only way to close the app here.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the click handling before checking that the activity is finishing.
		play(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void readOnlyStorageIsListed() throws Exception {
		// Read-only storage is still good enough to list files.
		start(MEDIA_MOUNTED_READ_ONLY, "a.mp3");
		assertEquals(1, a.listView.getCount());
	}

	@Test
	public void missingOrUnreadableMusicFolderAlerts() throws Exception {
		// A null file array skips creating the Music folder.
		start(MEDIA_MOUNTED, (String[]) null);
		assertEquals(a.getString(R.string.error_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Musicがフォルダでなく一覧を読めない時も同じ
		new File(getExternalStorageDirectory(), "Music").createNewFile();
		// Without this reset, the first test's dialog could pass the second check.
		ShadowAlertDialog.reset();
		// Builds a new activity and replaces controller and a.
		start(MEDIA_MOUNTED, (String[]) null);
		assertEquals(a.getString(R.string.error_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
