package com.allefen.soyluna;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups, so an activity can hold whichever runs and cancel it.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
