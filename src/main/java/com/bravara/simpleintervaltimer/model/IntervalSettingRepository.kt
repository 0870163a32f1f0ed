/*
 * Forwards insert, update and lookup by id to the DAO, and exposes the quick-setting LiveData,
 * which it gets once when the repository is built.
 */
package com.bravara.simpleintervaltimer.model

import androidx.lifecycle.LiveData
import io.reactivex.Single

class IntervalSettingRepository(private val intervalDao: IntervalSettingDao) {

    suspend fun insert(setting: IntervalSetting) {
        intervalDao.insert(setting)
    }

    suspend fun update(setting: IntervalSetting) {
        intervalDao.update(setting)
    }

    fun getSettingById(intervalSettingId: Int): Single<IntervalSetting> {
        return intervalDao.getSettingById(intervalSettingId)
    }

    val liveQuickSetting: LiveData<IntervalSetting> = intervalDao.liveQuickSetting()
}
