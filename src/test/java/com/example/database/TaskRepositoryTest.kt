/*
 * Exercises TaskRepository over the app's Room database. Completed tasks come back newest
 * timestamp first, and running durations are summed per date string, with the later date first.
 */
package com.example.database

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskRepositoryTest {
    private val repository = TaskRepository(AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).taskDao())

    @Test
    fun completedTasksListNewestFirst() = runBlocking {
        repository.insertCompletedTask("first", "2026-12-01")
        // The pause makes the second timestamp larger, so the descending order cannot tie.
        Thread.sleep(5)
        repository.insertCompletedTask("second", "2026-12-01")

        val tasks = repository.allCompletedTasks.first()
        assertEquals(listOf("second", "first"), tasks.map { it.taskType })
        // Each insert gets its own id, because the insert statement turns an id of 0 into null so
        // SQLite assigns one.
        assertEquals(2, tasks.map { it.id }.toSet().size)
    }

    @Test
    fun runningDurationGrowsPerDateNewestDateFirst() = runBlocking {
        repository.incrementRunningDuration("2026-12-01", 5000)
        repository.incrementRunningDuration("2026-12-01", 2000)
        repository.incrementRunningDuration("2026-12-02", 1000)

        // Durations on the same date add up, 5000 + 2000 = 7000. The later date string sorts
        // first.
        assertEquals(
            listOf(RunningDuration("2026-12-02", 1000), RunningDuration("2026-12-01", 7000)),
            repository.allRunningDurations.first()
        )
    }
}
