/*
 * Wraps TaskDao for callers: the two flows pass through unchanged, and the methods record a
 * finished task or add running time to one date's total.
 */
package com.example.database

import kotlinx.coroutines.flow.Flow

class TaskRepository(private val taskDao: TaskDao) {
    val allCompletedTasks: Flow<List<CompletedTask>> = taskDao.getAllCompletedTasks()
    val allRunningDurations: Flow<List<RunningDuration>> = taskDao.getAllRunningDurations()

    suspend fun insertCompletedTask(taskType: String, date: String) {
        val task = CompletedTask(taskType = taskType, date = date)
        taskDao.insertCompletedTask(task)
    }

    suspend fun incrementRunningDuration(date: String, additionMs: Long) {
        val existing = taskDao.getRunningDurationForDate(date)
        // A missing row counts as zero, so adding 5000 to an absent date stores 5000, and adding
        // it to a stored 12000 stores 17000.
        val newDuration = existing?.durationMs?.plus(additionMs) ?: additionMs
        taskDao.insertOrUpdateRunningDuration(RunningDuration(date, newDuration))
    }
}
