package com.galvira.auroraboard.bizop

/**
 * The body of one sync request. Implementers render it through toString.
 */
interface SyncRequestBody
