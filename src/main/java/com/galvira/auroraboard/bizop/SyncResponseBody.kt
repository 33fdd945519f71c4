/*
 * Describes the parsed result of one sync round trip, which StdSync reads property by property to
 * update and fill local storage.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.AscentRejection
import com.galvira.auroraboard.model.Attempt
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.model.Hold
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.model.Led
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Product
import com.galvira.auroraboard.model.ProductAngle
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet
import com.galvira.auroraboard.model.Shape
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.WallExpungementRejection
import com.galvira.auroraboard.model.WallRejection

import org.json.JSONArray

interface SyncResponseBody {
    /**
     * These three rejection lists go to the AllServices update calls, which StdSync runs before
     * any save.
     */
    val wallRejections: List<WallRejection>
    val wallExpungementRejections: List<WallExpungementRejection>
    val ascentRejections: List<AscentRejection>
    /**
     * The remaining lists, from products through userSyncs, each go to one matching AllServices
     * save call.
     */
    val products: List<Product>
    val productSizes: List<ProductSize>
    val holes: List<Hole>
    val productAngles: List<ProductAngle>
    val layouts: List<Layout>
    val leds: List<Led>
    val productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>
    val holdSets: List<HoldSet>
    val shapes: List<Shape>
    val holds: List<Hold>
    val placements: List<Placement>
    val placementRoles: List<PlacementRole>
    val attempts: List<Attempt>
    val kits: List<Kit>
    val users: List<User>
    val walls: List<Wall>
    val wallExpungements: List<WallExpungement>
    /**
     * climbs, climbStats, ascents, bids and circuits stay as raw JSON arrays and are passed to
     * AllServices as they are, unlike the other members, which are typed model lists.
     */
    val climbs: JSONArray
    val climbStats: JSONArray
    val betaLinks: List<BetaLink>
    val ascents: JSONArray
    val bids: JSONArray
    val tags: List<Tag>
    val circuits: JSONArray
    /**
     * StdSync saves these two lists after every other member has been saved.
     */
    val sharedSyncs: List<SharedSync>
    val userSyncs: List<UserSync>
}
