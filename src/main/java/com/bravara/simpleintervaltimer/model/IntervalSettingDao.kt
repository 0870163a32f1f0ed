/*
 * Declares the Room queries over the interval_setting table. Writes are suspend calls, reads come
 * back as LiveData that emits again when the table changes, and lookup by id is a one-shot RxJava
 * Single.
 */
package com.bravara.simpleintervaltimer.model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import io.reactivex.Single

@Dao
interface IntervalSettingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(setting: IntervalSetting)

    @Update
    suspend fun update(setting: IntervalSetting): Int

    /**
     * Room stores a Boolean as 0 or 1, so this matches rows saved with isFirstSetting = true.
     */
    @Query("SELECT * FROM interval_setting WHERE isFirstSetting = 1")
    fun liveQuickSetting(): LiveData<IntervalSetting>

    @Query("SELECT * FROM interval_setting WHERE isFirstSetting = 0")
    fun settingsWithoutTheFirst(): LiveData<List<IntervalSetting>>

    @Query("SELECT * FROM interval_setting WHERE id = :idLookup")
    fun getSettingById(idLookup: Int): Single<IntervalSetting>
}
