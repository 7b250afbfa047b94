/*
 * Marker for items ReqOfflineStorage queues and persists as JSON.
 */
package com.mitera.kassa.lite.network.request.offline.storage

interface OfflineStorable
