package loaders;

import android.database.Cursor;

import androidx.loader.app.LoaderManager;

/** Creates and receives a cursor loader run by a fragment's loader manager. */
public interface LoadCallback extends LoaderManager.LoaderCallbacks<Cursor> {
}
