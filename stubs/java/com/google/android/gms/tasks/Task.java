// Stand-in for Play services Tasks (com.google.android.gms.tasks): the result of an
// asynchronous call, as GeofencingClient returns it. The app reads nothing from it.
package com.google.android.gms.tasks;

public class Task<TResult> {
}
