/*
 * A stateless AvatarAction with no equals, so two instances never compare equal; test it with is.
 */
package com.galvira.auroraboard.model

class AvatarClear : AvatarAction
