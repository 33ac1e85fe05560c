package com.example.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _taskDao: Lazy<TaskDao> = lazy {
    TaskDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "5a234c2e966d89a84ae97e65aa20611a", "a23d9a33a6598d33270b55b1b59381b5") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `completed_tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskType` TEXT NOT NULL, `date` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `running_duration` (`date` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, PRIMARY KEY(`date`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5a234c2e966d89a84ae97e65aa20611a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `completed_tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `running_duration`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCompletedTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompletedTasks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCompletedTasks.put("taskType", TableInfo.Column("taskType", "TEXT", true, 0, null,
            1))
        _columnsCompletedTasks.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsCompletedTasks.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysCompletedTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompletedTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCompletedTasks: TableInfo = TableInfo("completed_tasks", _columnsCompletedTasks,
            _foreignKeysCompletedTasks, _indicesCompletedTasks)
        val _existingCompletedTasks: TableInfo = read(connection, "completed_tasks")
        if (!_infoCompletedTasks.equals(_existingCompletedTasks)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |completed_tasks(com.example.database.CompletedTask).
              | Expected:
              |""".trimMargin() + _infoCompletedTasks + """
              |
              | Found:
              |""".trimMargin() + _existingCompletedTasks)
        }
        val _columnsRunningDuration: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRunningDuration.put("date", TableInfo.Column("date", "TEXT", true, 1, null, 1))
        _columnsRunningDuration.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysRunningDuration: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRunningDuration: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRunningDuration: TableInfo = TableInfo("running_duration", _columnsRunningDuration,
            _foreignKeysRunningDuration, _indicesRunningDuration)
        val _existingRunningDuration: TableInfo = read(connection, "running_duration")
        if (!_infoRunningDuration.equals(_existingRunningDuration)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |running_duration(com.example.database.RunningDuration).
              | Expected:
              |""".trimMargin() + _infoRunningDuration + """
              |
              | Found:
              |""".trimMargin() + _existingRunningDuration)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "completed_tasks",
        "running_duration")
  }

  public override fun clearAllTables() {
    super.performClear(false, "completed_tasks", "running_duration")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TaskDao::class, TaskDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun taskDao(): TaskDao = _taskDao.value
}
