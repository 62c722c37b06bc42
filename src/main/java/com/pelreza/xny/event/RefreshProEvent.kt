/*
 * Event object carrying an optional text message, which may be null.
 */
package com.pelreza.xny.event

class RefreshProEvent(val message: String?)
