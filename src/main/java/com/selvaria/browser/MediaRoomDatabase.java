/*
 * Room database holding media entities and selected image rows, opened as one process-wide
 * instance through getDatabase.
 */
package com.selvaria.browser;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selvaria.selectedimage.SelectedImageObject;
import com.selvaria.selectedimage.SelectedImagePathDao;

@Database(
        entities = {
                MediaEntity.class,
                SelectedImageObject.class
        },
        version = 3,
        exportSchema = false
)
public abstract class MediaRoomDatabase extends RoomDatabase {
    public abstract MediaDao mediaDao();

    public abstract SelectedImagePathDao selectedImagePathDao();

    private static volatile MediaRoomDatabase sInstance;

    // Double-checked locking on the volatile field builds the database once. The application
    // context keeps the singleton from holding on to an activity.
    public static MediaRoomDatabase getDatabase(final Context context) {
        if (sInstance == null) {
            synchronized(MediaRoomDatabase.class) {
                if (sInstance == null) {
                    // Upgrades from version 2 use MIGRATION_2_3; any other missing migration path
                    // drops and recreates the tables.
                    sInstance = Room.databaseBuilder(
                            context.getApplicationContext(), MediaRoomDatabase.class,
                                "media_database"
                            )
                            .addMigrations(MIGRATION_2_3)
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }

    // Moving from version 2 to 3 runs one DELETE on media_table, filtered on the mMimeType column.
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DELETE FROM media_table where \"mMimeType\" = \"video\"");
        }
    };
}
