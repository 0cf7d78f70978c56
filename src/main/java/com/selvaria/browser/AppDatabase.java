/*
 * Builds at most one Room database per process, stored in the file app_database, and hands out its
 * two DAOs. getInstance uses double-checked locking, so concurrent first callers share one
 * instance and later calls skip the lock.
 */
package com.selvaria.browser;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Caches the probed metadata of videos and photos. Room finds AppDatabase_Impl by name.
 */
@Database(
        entities = {
                VideoMetadata.class,
                PhotoMetadata.class
        },
        version = 4,
        exportSchema = false
)
public abstract class AppDatabase extends RoomDatabase {
    public abstract VideoMetadataDao videoMetadataDao();

    public abstract PhotoMetadataDao photoMetadataDao();

    // Volatile so that a thread reading it outside the lock sees a fully built database, not a
    // partly constructed one.
    private static volatile AppDatabase sInstance;

    public static AppDatabase getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    // The application context keeps no activity alive;
                    // fallbackToDestructiveMigration drops and recreates the tables on a version
                    // change with no migration, losing the cached rows.
                    sInstance = Room.databaseBuilder(
                            context.getApplicationContext(), AppDatabase.class,
                            "app_database"
                    )
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }
}
