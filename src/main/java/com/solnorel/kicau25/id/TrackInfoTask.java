package com.solnorel.kicau25.id;

import android.os.AsyncTask;

/**
 * A track-info fetch that a screen runs behind its "getting track info" dialog. The screen keeps
 * the running task in one field and cancels it with cancel(true); a cancelled task calls back
 * nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
