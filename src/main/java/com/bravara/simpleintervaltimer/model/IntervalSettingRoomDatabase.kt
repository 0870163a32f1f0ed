/*
 * Builds one process-wide Room database for IntervalSetting rows and seeds it with a default quick
 * setting when the database file is first created. getDatabase must be called before the DAO is
 * used. The creation callback reaches the DAO through the stored INSTANCE and runs the insert on
 * the caller's coroutine scope.
 */
package com.bravara.simpleintervaltimer.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Database(entities = [IntervalSetting::class], version = 3, exportSchema = false)
abstract class IntervalSettingRoomDatabase : RoomDatabase() {

    abstract fun intervalSettingDao(): IntervalSettingDao

    companion object {
        @Volatile
        private var INSTANCE: IntervalSettingRoomDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): IntervalSettingRoomDatabase {
            // The volatile read lets callers skip the lock once INSTANCE is set. The builder is
            // given the application context, not the caller's context.
            return INSTANCE ?: synchronized(this) {
                val instanceNew = Room.databaseBuilder(
                    context.applicationContext,
                    IntervalSettingRoomDatabase::class.java,
                    "interval_timer_database"
                ).addCallback(MyDatabaseCallback(scope)).build()
                INSTANCE = instanceNew
                instanceNew
            }
        }
    }

    private class MyDatabaseCallback(
        private val scope: CoroutineScope
    ) : RoomDatabase.Callback() {

        /**
         * Override the onCreate method to populate the database.
         */
        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            // onCreate runs only when the database file is first created. If INSTANCE is still
            // null at that point, no row is seeded.
            INSTANCE?.let { database ->
                val daoDatabase = database.intervalSettingDao()
                // Default quick setting: work 90, rest 30, 10 sets, and prepareTime 5 from its
                // field default.
                val setting = IntervalSetting(90, 30)
                setting.totalSets = 10
                setting.isFirstSetting = true
                scope.launch {
                    daoDatabase.insert(setting)
                }
            }
        }
    }
}
