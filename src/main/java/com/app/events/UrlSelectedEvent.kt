/*
 * Carries one selected URL string as an event compared by value.
 */
package com.app.events

data class UrlSelectedEvent(
    private val selectedUrl: String
)
