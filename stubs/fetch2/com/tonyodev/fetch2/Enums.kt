// Part of the small stand-in for the Fetch2 download library (not the real library).
package com.tonyodev.fetch2

enum class Status { NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED, ADDED }

/** Queued downloads with a higher priority start first. */
enum class Priority { LOW, NORMAL, HIGH }

/** Stored with the request; this stand-in does not wait for a particular network. */
enum class NetworkType { GLOBAL_OFF, ALL, WIFI_ONLY, UNMETERED }

/** Why a download failed; [value] is a stable number for logs. */
enum class Error(val value: Int) {
    NONE(-1),
    UNKNOWN(0),
    HTTP_NOT_SUCCESSFUL(1),
    EMPTY_RESPONSE_BODY(2),
    CONNECTION_TIMED_OUT(3),
    NO_NETWORK_CONNECTION(4),
    WRITE_PERMISSION_DENIED(5),
    FILE_NOT_CREATED(6)
}
