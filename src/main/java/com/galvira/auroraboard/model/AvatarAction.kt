/*
 * A marker interface with no members, implemented by AvatarClear and AvatarDoNotChange.
 */
package com.galvira.auroraboard.model

interface AvatarAction
