/*
 * Extra key that carries the ascent UUID in delist intents.
 */
package com.galvira.auroraboard.controller

const val EXTRA_ASCENT_UUID = "com.galvira.tensionboard2.ascentUUID"
