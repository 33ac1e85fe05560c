/*
 * Room queries for TaskRepository: an insert for completed tasks, a per-date lookup and upsert for
 * running time, and two list queries returned as flows that emit again whenever their table
 * changes.
 */
package com.example.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    @Insert
    suspend fun insertCompletedTask(task: CompletedTask)

    @Query("SELECT * FROM completed_tasks ORDER BY timestamp DESC")
    fun getAllCompletedTasks(): Flow<List<CompletedTask>>

    /**
     * Returns null when no row exists for that date.
     */
    @Query("SELECT * FROM running_duration WHERE date = :date")
    suspend fun getRunningDurationForDate(date: String): RunningDuration?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateRunningDuration(duration: RunningDuration)

    @Query("SELECT * FROM running_duration ORDER BY date DESC")
    fun getAllRunningDurations(): Flow<List<RunningDuration>>
}
