/*
 * Builds datatransport's SchemaManager through its generated Dagger factory. The context, database
 * name and schema version are wrapped in instance providers, and one instance is taken from the
 * factory.
 */
package persistence;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;

import javax.inject.Provider;

/** Builds datatransport's event-store SchemaManager (an SQLiteOpenHelper) through its factory. */
public final class SchemaManagers {

    private SchemaManagers() {
    }

    public static Object create(Context context, int schemaVersion, String dbName) {
        Provider<?> factory = SchemaManager_Factory.create(
                InstanceFactory.create(context), InstanceFactory.create(dbName), InstanceFactory.create(schemaVersion));
        // The result comes back typed as Object, so callers must cast it.
        return factory.get();
    }
}
