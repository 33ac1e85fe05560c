/*
 * Keeps a single Room database per process, holding the completed_tasks and running_duration
 * tables and handing out their DAO; callers should obtain it through getDatabase rather than build
 * their own.
 */
package com.example.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CompletedTask::class, RunningDuration::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Reads the volatile field without locking, so only callers that find it empty contend
            // for the lock.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context lets the cached instance outlive any activity that first
                // requested it.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "earnika_pro_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
