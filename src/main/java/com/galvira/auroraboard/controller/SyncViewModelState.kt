/*
 * States of a sync: in progress, failed or finished.
 */
package com.galvira.auroraboard.controller

enum class SyncViewModelState { SYNCING, ERROR, FINISHED }
