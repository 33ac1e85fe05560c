package com.example.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TaskDao_Impl(
  __db: RoomDatabase,
) : TaskDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCompletedTask: EntityInsertAdapter<CompletedTask>

  private val __insertAdapterOfRunningDuration: EntityInsertAdapter<RunningDuration>
  init {
    this.__db = __db
    this.__insertAdapterOfCompletedTask = object : EntityInsertAdapter<CompletedTask>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `completed_tasks` (`id`,`taskType`,`date`,`timestamp`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CompletedTask) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.taskType)
        statement.bindText(3, entity.date)
        statement.bindLong(4, entity.timestamp)
      }
    }
    this.__insertAdapterOfRunningDuration = object : EntityInsertAdapter<RunningDuration>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `running_duration` (`date`,`durationMs`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RunningDuration) {
        statement.bindText(1, entity.date)
        statement.bindLong(2, entity.durationMs)
      }
    }
  }

  public override suspend fun insertCompletedTask(task: CompletedTask): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCompletedTask.insert(_connection, task)
  }

  public override suspend fun insertOrUpdateRunningDuration(duration: RunningDuration): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRunningDuration.insert(_connection, duration)
  }

  public override fun getAllCompletedTasks(): Flow<List<CompletedTask>> {
    val _sql: String = "SELECT * FROM completed_tasks ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("completed_tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "taskType")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<CompletedTask> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompletedTask
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTaskType: String
          _tmpTaskType = _stmt.getText(_columnIndexOfTaskType)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = CompletedTask(_tmpId,_tmpTaskType,_tmpDate,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRunningDurationForDate(date: String): RunningDuration? {
    val _sql: String = "SELECT * FROM running_duration WHERE date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: RunningDuration?
        if (_stmt.step()) {
          _result = readRunningDuration(_stmt, _columnIndexOfDate, _columnIndexOfDurationMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllRunningDurations(): Flow<List<RunningDuration>> {
    val _sql: String = "SELECT * FROM running_duration ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("running_duration")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<RunningDuration> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readRunningDuration(_stmt, _columnIndexOfDate, _columnIndexOfDurationMs))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readRunningDuration(
    _stmt: SQLiteStatement,
    _columnIndexOfDate: Int,
    _columnIndexOfDurationMs: Int,
  ): RunningDuration {
    val _tmpDate: String
    _tmpDate = _stmt.getText(_columnIndexOfDate)
    val _tmpDurationMs: Long
    _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
    return RunningDuration(_tmpDate,_tmpDurationMs)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
