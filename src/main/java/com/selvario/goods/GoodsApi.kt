package com.selvario.goods

import api.ApiResult

/** Goods client. */
interface GoodsApi {
    /**
     * Each call wraps its result in ApiResult, which callers check before reading.
     */
    suspend fun getConfig(): ApiResult<GoodsConfig>
    suspend fun fetchProduct(kind: String, id: String): ApiResult<GoodsForProduct>
    /**
     * open defaults to false and before to null, so both filters can be left out.
     */
    suspend fun fetchShipments(open: Boolean = false, before: String? = null): ApiResult<ShipmentPage>
    suspend fun fetchShipment(id: String): ApiResult<Shipment>
    suspend fun updateAddress(id: String, address: AddressInput): ApiResult<Shipment>
    suspend fun watchStatus(id: String): ApiResult<WatchAnswer>
    suspend fun markDone(id: String): ApiResult<GoodsDone>
    suspend fun markReceived(id: String): ApiResult<Shipment>
    suspend fun reportProblem(id: String, text: String): ApiResult<Shipment>
}
