/*
 * Holds the usable model list and the billing rates that parseModels reads from one response.
 */
package com.zennelin.wearai.data

data class ModelsPayload(val models: List<ModelInfo>, val billing: WaiBilling)
