package com.mivorio.dev691213.app840548;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; further arguments are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// Runs on the main thread, so the callback may touch views.
		callback.onResult(success);
	}

	public interface FileDeleteCallback
	{
		void onResult(boolean success);
	}
}
