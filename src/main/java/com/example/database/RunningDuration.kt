package com.example.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The date is the primary key, so each date has at most one total.
 */
@Entity(tableName = "running_duration")
data class RunningDuration(
    @PrimaryKey val date: String,
    val durationMs: Long // total running time in milliseconds
)
