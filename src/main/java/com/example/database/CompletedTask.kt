/*
 * One completed_tasks row: an id of 0 lets Room assign the key, and timestamp defaults to
 * construction time.
 */
package com.example.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "completed_tasks")
data class CompletedTask(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val taskType: String,
    val date: String,
    val timestamp: Long = System.currentTimeMillis()
)
