package com.allefen.soyluna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteTask.DeleteListener listener;

	public FileDeleteTask(final FileDeleteTask.DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		this.listener.onFinished(deleted);
	}

	public interface DeleteListener
	{
		void onFinished(final boolean deleted);
	}
}
