/*
 * Abstract DaraPayload subtype that groups discount payloads; it adds no members of its own.
 */
package com.mitera.kassa.lite.api.dara.discount

import com.mitera.kassa.lite.api.dara.DaraPayload

abstract class DaraDiscount : DaraPayload() {
}
