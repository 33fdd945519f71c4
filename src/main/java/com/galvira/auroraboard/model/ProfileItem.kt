/*
 * A marker interface for profile items such as ProfileLogbook and ProfileBetaLinks.
 */
package com.galvira.auroraboard.model

interface ProfileItem
