/*
 * Holds a seek table that only applySeekTable can set, plus a period key type.
 */
package source

import extractor.SeekTable

class ProgressivePeriod {
    var seekTable: SeekTable? = null
        private set

    fun applySeekTable(table: SeekTable) {
        seekTable = table
    }
}

data class MediaPeriodKey(val uid: Any)
