package com.galvira.auroraboard.controller

/** A row of the climb angle list: a climb at one angle, as draft, established or project. */
internal interface CAItem
