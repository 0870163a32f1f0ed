/*
 * Holds one interval setting, read as LiveData from a repository built over a Room DAO in init,
 * and lets the UI edit it. Each setter reads the current LiveData value, changes one field on that
 * same object only when the new value differs, then writes it through the repository on the IO
 * dispatcher. The total-time and id getters read the same value. Until the LiveData has a value,
 * setters do nothing, the total reads "00:00" and the id is -1.
 */
package com.bravara.simpleintervaltimer.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.bravara.simpleintervaltimer.model.IntervalSetting
import com.bravara.simpleintervaltimer.model.IntervalSettingRepository
import com.bravara.simpleintervaltimer.model.IntervalSettingRoomDatabase
import com.bravara.simpleintervaltimer.util.FormatterHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainScreenViewModel(application: Application) :
    AndroidViewModel(application) {

    private val repository: IntervalSettingRepository
    private val quickSetting: LiveData<IntervalSetting>

    init {
        val intervalDao = IntervalSettingRoomDatabase.getDatabase(application, viewModelScope).intervalSettingDao()
        repository = IntervalSettingRepository(intervalDao)
        quickSetting = repository.liveQuickSetting
    }

    /**
     * The write runs on viewModelScope, so it is cancelled if the ViewModel is cleared before it
     * finishes.
     */
    private fun updateOnBackground(setting: IntervalSetting) = viewModelScope.launch(Dispatchers.IO) {
        repository.update(setting)
    }

    fun updateWorkInterval(newInterval: Int) {
        // A null value drops the call without any error.
        quickSetting.value?.let {
            if (it.workTime != newInterval) {
                it.workTime = newInterval
                updateOnBackground(it)
            }
        }
    }

    fun updateRestInterval(newInterval: Int) {
        quickSetting.value?.let {
            if (it.restTime != newInterval) {
                it.restTime = newInterval
                updateOnBackground(it)
            }
        }
    }

    fun updateSetsCount(newInterval: Int) {
        quickSetting.value?.let {
            if (it.totalSets != newInterval) {
                it.totalSets = newInterval
                updateOnBackground(it)
            }
        }
    }

    fun updateCooldownInterval(newInterval: Int) {
        quickSetting.value?.let {
            if (it.cooldownTime != newInterval) {
                it.cooldownTime = newInterval
                updateOnBackground(it)
            }
        }
    }

    fun setRepBasedWorkoutFlag(isRepBased: Boolean) {
        quickSetting.value?.let {
            if (it.isRepBased != isRepBased) {
                it.isRepBased = isRepBased
                updateOnBackground(it)
            }
        }
    }

    fun getQuickSetting(): LiveData<IntervalSetting> {
        return quickSetting
    }

    fun calculateTotalWorkoutTime(): String {
        if (quickSetting.value == null) return "00:00"
        val s = quickSetting.value
        // The last set is followed by the cooldown instead of a rest period
        var totalSec = s!!.workTime * s.totalSets + s.restTime * s.totalSets + s.cooldownTime - s.restTime
        // Zero or negative sets, or a negative sum, are clamped to 0.
        if (totalSec < 0 || s.totalSets <= 0) {
            totalSec = 0
        }
        val (hrs, min, sec) = FormatterHelper.splitTimeComponents(totalSec)
        // Leading zero-valued units are dropped. If 170 s splits into 0 h, 2 min and 50 s, this
        // returns "2:50"; 45 s returns "45".
        return if (hrs > 0) {
            String.format("%d:%02d:%02d", hrs, min, sec)
        } else if (min > 0) {
            String.format("%d:%02d", min, sec)
        } else {
            String.format("%d", sec)
        }
    }

    fun getSettingId(): Int {
        // -1 marks that no setting has loaded yet.
        return if (quickSetting.value == null) -1 else quickSetting.value!!.id
    }
}
