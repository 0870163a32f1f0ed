package com.bravara.simpleintervaltimer.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows with isFirstSetting true form the quick setting that the DAO reads; all other rows are
 * listed as presets.
 */
@Entity(tableName = "interval_setting")
data class IntervalSetting(
    /** waktu work */
    var workTime: Int,
    /** waktu rest */
    var restTime: Int
) {
    /**
     * An id of 0 lets Room assign a fresh key when inserting.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    /** waktu persiapan sebelum mulai */
    var prepareTime: Int = 5

    /** number of sets */
    var totalSets: Int = 0

    var isFirstSetting = false

    var isRepBased = false

    /** nama preset */
    var presetName: String? = null

    /** waktu cooldown */
    var cooldownTime = 0
}
