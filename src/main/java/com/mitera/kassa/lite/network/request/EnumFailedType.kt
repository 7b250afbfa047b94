/*
 * Marker type for request failure kinds, so modules can define their own failure enums.
 */
package com.mitera.kassa.lite.network.request

interface EnumFailedType
