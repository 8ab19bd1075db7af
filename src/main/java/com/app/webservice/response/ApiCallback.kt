/*
 * Pairs a mutable message string with a mutable data string.
 */
package com.app.webservice.response

data class ApiCallback(var message: String, var data: String)
