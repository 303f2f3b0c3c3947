/*
 * Orders files by last-modified time, oldest first; equal timestamps compare as equal.
 */
package com.norlelio

import java.io.File
import kotlin.comparisons.compareValues

class LastModifiedComparator : Comparator<File> {
    override fun compare(o1: File, o2: File) = compareValues(o1.lastModified(), o2.lastModified())
}
