package br.com.peltemex.play.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One line of the device log kept in app_logs.
 */
@Entity(tableName = "app_logs")
data class AppLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val createdAtEpochMs: Long,
    val level: String,
    val message: String,
)
