/*
 * Runs background copy jobs, one per asset type, and shows each job's progress in its own ongoing
 * notification. A start command with the copy action creates a CopyTask for the type, attaches a
 * CopyNotificationListener and executes it. That listener posts the notification at start, updates
 * its text and bar on progress, and clears it one second after the result. A command with the exit
 * extra cancels that type's task and notification. The service stops itself once CopyTask's static
 * registry of types is empty.
 */
package com.prisario.photores;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.HashMap;

import photo.decoration.photores.R;

public class CopyService extends Service {

	/**
	 * Keyed by type so that an exit command can find the task to cancel; an entry is replaced when
	 * a new task of that type starts.
	 */
	private HashMap<String, CopyTask> tasks = new HashMap<String, CopyTask>();
	private NotificationManager manager;

	public CopyService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("copyservice", "onStartCommand");
		// The intent is null when the system restarts this sticky service after killing it, so
		// nothing is done then.
		if (intent != null) {
			final String type = intent.getStringExtra("type");
			if (intent.getBooleanExtra("exit", false)) {
				CopyTask task = tasks.get(type);
				if (task != null) {
					task.cancel(false);
				}
				manager.cancel(getNotificationId(type));
				// A cancelled task's type is still registered at this point because onCancelled
				// runs later on the main thread, so stopping is then left to the delayed check in
				// onResult.
				if (!CopyTask.hasTask()) {
					this.stopSelf();
				}
				//停止下载
				return super.onStartCommand(intent, flags, startId);
			}

			String action = intent.getAction();

			// CopyTask adds its type in its constructor and removes it in onPostExecute or onCancelled,
			// so this check covers a task from creation until its result is delivered.
			if ("com.prisario.action_copy_photo_res".equals(action) && !CopyTask.contains(type)) {

				final CopyTask copyTask = new CopyTask(getApplicationContext(), type);
				CopyNotificationListener listener = new CopyNotificationListener();
				copyTask.setOnCopyListener(listener);
				tasks.put(type, copyTask);
				copyTask.execute();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private int getNotificationId(String type) {
		// Maps the five known types to ids 1 to 5 and every other type, null included, to 6; for
		// example "sketch" gives 2.
		return "element".equals(type) ? 1 : "sketch".equals(type) ? 2 : "oilpainting".equals(type) ? 3
				: "frame_decoration".equals(type) ? 4 : "frame_collage".equals(type) ? 5 : 6;
	}

	class CopyNotificationListener implements CopyTask.OnCopyListener {

		private Notification notif;
		private PendingIntent pendingIntent;

		@Override
		public void onStart(String type) {
			notif = new Notification();
			notif.icon = getApplicationInfo().icon;
			notif.when = System.currentTimeMillis();
			// The notification cannot be swiped away and is removed only through manager.cancel.
			notif.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			notif.tickerText = getString(R.string.load);
			notif.contentView = new RemoteViews(getPackageName(), R.layout.content_view);
			Intent exitIntent = new Intent(CopyService.this, CopyService.class);
			exitIntent.putExtra("type", type);
			exitIntent.putExtra("exit", true);
			// The notification id as request code gives each type its own PendingIntent.
			// FLAG_UPDATE_CURRENT swaps in this type's extras.
			pendingIntent = PendingIntent.getService(CopyService.this, getNotificationId(type), exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notif.contentView.setOnClickPendingIntent(R.id.content_view_cancel, pendingIntent);
			manager.notify(getNotificationId(type), notif);

		}

		@Override
		public void onProgress(String type, int progress, int total) {

			notif.contentView.setTextViewText(R.id.content_view_text,
					getString(getStringIdByType(type), progress, total));
			// Scales the count to a 0 to 100 bar: 3 of 12 files gives (int)(300.0 / 12) = 25.
			// Total is never zero, because CopyTask publishes only from inside a loop over a
			// non-empty list.
			notif.contentView
					.setProgressBar(R.id.content_view_progress, 100, (int) (progress * 100.0f / total), false);
			notif.contentView.setOnClickPendingIntent(R.id.content_view_cancel, pendingIntent);
			manager.notify(getNotificationId(type), notif);
		}

		@Override
		public void onResult(final String type, boolean result) {
			Log.i("photo", "result");
			// Created on the main thread, where CopyTask delivers results, so the Runnable runs
			// there after one second and the final notification stays visible that long.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					manager.cancel(getNotificationId(type));
					if (!CopyTask.hasTask()) {
						CopyService.this.stopSelf();
					}
				}
			}, 1000);
		}

		@Override
		public void onError(String errorMsg) {
			Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
		}

		private int getStringIdByType(String type) {
			// Every type other than element, sketch and oilpainting, null included, uses the frame
			// text, which takes the count and the total as format arguments.
			return "element".equals(type) ? R.string.load_progress_element
					: "sketch".equals(type) ? R.string.load_progress_sketch
							: "oilpainting".equals(type) ? R.string.load_progress_oilpainting
									: R.string.load_progress_frame;
		}

	}

}
