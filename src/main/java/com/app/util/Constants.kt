/*
 * Groups shared constants; the index and position defaults both start at -1.
 */
package com.app.util

object Constants {
    const val BASE_FOLDER_NAME = "resources"
    const val NUMBER_OF_RETRY = 2
    const val SELECTED_URL_INDEX = -1
    const val PREV_POSITION = -1
}
