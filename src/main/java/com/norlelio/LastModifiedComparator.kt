package com.norlelio

import java.io.File
import kotlin.comparisons.compareValues

/**
 * Orders files oldest first by modification time. Equal times compare as equal.
 */
class LastModifiedComparator : Comparator<File> {
    override fun compare(o: File, o1: File) = compareValues(o.lastModified(), o1.lastModified())
}
