package com.mivorio.dev691213.app840548;

import android.os.AsyncTask;

/**
 * Base type of the track-info lookups: work runs in the background and the result is delivered in
 * onPostExecute, on the UI thread. A cancelled task delivers nothing.
 */
abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
