/*
 * Parses one sync reply from the server and exposes each table in it either as a typed model list
 * or as a raw JSON array. The reply may have two top-level sections. "PATCH" carries the server's
 * rejection codes for walls, wall expungements and ascents sent up by the client. "PUT" carries
 * rows to store locally, keyed by table name. The body is parsed once in the constructor, and
 * every property then reads that parsed tree again each time it is accessed, so properties can be
 * read in any order. A missing section or table yields an empty result, but a row lacking a
 * required field throws JSONException out of the getter and discards the rows already read.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.bizop.SyncResponseBody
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
import com.galvira.auroraboard.model.wallFromJSONData
import com.galvira.auroraboard.model.WallRejection

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the parsed tree; the body string itself is not stored, so all later reads go through
 * data.
 */
internal class CentralServerSyncResponseBody(body: String) : SyncResponseBody {
    /**
     * Parsed root of the reply, shared by every getter and never reassigned after init.
     */
    private val data: JSONObject

    init {
        // JSONObject(body) throws JSONException when the text is not a JSON object, so a malformed
        // reply fails at construction rather than on a later property read.
        data = JSONObject(body)
    }

    /**
     * Builds one WallRejection per entry of PATCH.walls, each holding the entry's uuid and the
     * server's integer reason code. A reply with no PATCH, or a PATCH without walls, gives an
     * empty list. The same key under PUT is read separately by walls and carries full rows
     * instead.
     */
    override val wallRejections: List<WallRejection> get() {
        val r = ArrayList<WallRejection>()
        if (data.has("PATCH")) {
            val patchData = data.getJSONObject("PATCH")

            if (patchData.has("walls")) {
                val wallData = patchData.getJSONArray("walls")

                // The half-open range 0..<length() visits indices 0 to length-1, so an empty array
                // adds nothing and the list stays empty.
                for (i in 0..<wallData.length()) {
                    // getJSONObject throws if an element is not an object, ending the whole getter
                    // rather than skipping that element.
                    val jo = wallData.getJSONObject(i)

                    val uuid = jo.getString("uuid")
                    // Both fields are required: a missing uuid or a non-numeric code throws
                    // JSONException.
                    val rejectionReasonCode = jo.getInt("rejection_reason_code")

                    val wallRejection = WallRejection(uuid, rejectionReasonCode)
                    r.add(wallRejection)
                }
            }
        }

        return r
    }

    /**
     * Same pattern as wallRejections but over PATCH.wall_expungements, whose entries name the wall
     * with "wall_uuid" rather than "uuid".
     */
    override val wallExpungementRejections: List<WallExpungementRejection> get() {
        val r = ArrayList<WallExpungementRejection>()
        if (data.has("PATCH")) {
            val patchData = data.getJSONObject("PATCH")

            if (patchData.has("wall_expungements")) {
                val wallExpungementData = patchData.getJSONArray("wall_expungements")

                for (i in 0..<wallExpungementData.length()) {
                    val jo = wallExpungementData.getJSONObject(i)

                    // The key differs from the one in the wall and ascent rejection entries, so
                    // copying code between these getters needs this name kept.
                    val uuid = jo.getString("wall_uuid")
                    val rejectionReasonCode = jo.getInt("rejection_reason_code")

                    val wallExpungementRejection = WallExpungementRejection(uuid, rejectionReasonCode)
                    r.add(wallExpungementRejection)
                }
            }
        }

        return r
    }

    /**
     * Rejections for uploaded ascents come from PATCH.ascents. Accepted or server-side ascent rows
     * are exposed separately, unparsed, by the ascents property from PUT.ascents.
     */
    override val ascentRejections: List<AscentRejection> get() {
        val r = ArrayList<AscentRejection>()
        if (data.has("PATCH")) {
            val patchData = data.getJSONObject("PATCH")

            if (patchData.has("ascents")) {
                val ascentData = patchData.getJSONArray("ascents")

                for (i in 0..<ascentData.length()) {
                    val jo = ascentData.getJSONObject(i)

                    val uuid = jo.getString("uuid")
                    val rejectionReasonCode = jo.getInt("rejection_reason_code")

                    val ascentRejection = AscentRejection(uuid, rejectionReasonCode)
                    r.add(ascentRejection)
                }
            }
        }

        return r
    }

    /**
     * Each getter from here on first checks for the PUT section and then for its own table key,
     * returning a fresh empty ArrayList when either is absent. Each row in PUT.products becomes a
     * Product with two optional frame counts.
     */
    override val products: List<Product> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("products")) {
                val productData = putData.getJSONArray("products")

                val r = ArrayList<Product>()

                for (i in 0..<productData.length()) {
                    val jo = productData.getJSONObject(i)

                    // id, name and is_listed are required; getInt and getBoolean throw
                    // JSONException when the key is missing or the value cannot be read as that
                    // type.
                    val id = jo.getInt("id")
                    val name = jo.getString("name")
                    val isListed = jo.getBoolean("is_listed")
                    // Absent key and explicit JSON null both map to Kotlin null. For example,
                    // {"min_count_in_frame": null} gives null, while 4 gives 4.
                    val minCountInFrame =
                        if (jo.has("min_count_in_frame") && !jo.isNull("min_count_in_frame")) {
                            jo.getInt("min_count_in_frame")
                        } else {
                            null
                        }
                    val maxCountInFrame =
                        if (jo.has("max_count_in_frame") && !jo.isNull("max_count_in_frame")) {
                            jo.getInt("max_count_in_frame")
                        } else {
                            null
                        }

                    val product = Product(id, name, isListed, minCountInFrame, maxCountInFrame)
                    r.add(product)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.product_sizes; all eleven fields are required, so any missing one fails the whole
     * list.
     */
    override val productSizes: List<ProductSize> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("product_sizes")) {
                val productSizeData = putData.getJSONArray("product_sizes")

                val r = ArrayList<ProductSize>()

                for (i in 0..<productSizeData.length()) {
                    val jo = productSizeData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val productId = jo.getInt("product_id")
                    val edgeLeft = jo.getInt("edge_left")
                    val edgeRight = jo.getInt("edge_right")
                    val edgeTop = jo.getInt("edge_top")
                    val edgeBottom = jo.getInt("edge_bottom")
                    val name = jo.getString("name")
                    val description = jo.getString("description")
                    val imageFilename = jo.getString("image_filename")
                    val position = jo.getInt("position")
                    val isListed = jo.getBoolean("is_listed")

                    // The arguments are positional, so they must follow ProductSize's parameter
                    // order. The edges are passed as left, right, bottom, top.
                    val productSize = ProductSize(
                        id,
                        productId,
                        edgeLeft,
                        edgeRight,
                        edgeBottom,
                        edgeTop,
                        name,
                        description,
                        imageFilename,
                        position,
                        isListed
                    )
                    r.add(productSize)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.holes; each hole carries its product, a name, x and y coordinates and mirroring
     * data.
     */
    override val holes: List<Hole> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("holes")) {
                val holeData = putData.getJSONArray("holes")

                val r = ArrayList<Hole>()

                for (i in 0..<holeData.length()) {
                    val jo = holeData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val productId = jo.getInt("product_id")
                    val name = jo.getString("name")
                    val x = jo.getInt("x")
                    val y = jo.getInt("y")
                    // org.json's isNull is true both for a JSON null and for an absent key, so a
                    // hole without mirrored_hole_id gets null here. A missing mirror_group on the
                    // next field still throws.
                    val mirroredHoleId = if (jo.isNull("mirrored_hole_id")) {
                        null
                    } else {
                        jo.getInt("mirrored_hole_id")
                    }
                    val mirrorGroup = jo.getInt("mirror_group")

                    val hole = Hole(id, productId, name, x, y, mirroredHoleId, mirrorGroup)
                    r.add(hole)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * The table key is "products_angles", spelled as the server sends it. Each row has no id of
     * its own and simply pairs a product id with an angle.
     */
    override val productAngles: List<ProductAngle> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("products_angles")) {
                val productAngleData = putData.getJSONArray("products_angles")

                val r = ArrayList<ProductAngle>()

                for (i in 0..<productAngleData.length()) {
                    val jo = productAngleData.getJSONObject(i)

                    val productId = jo.getInt("product_id")
                    val angle = jo.getInt("angle")

                    val productAngle = ProductAngle(productId, angle)
                    r.add(productAngle)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.layouts; only password is optional, and created_at is kept as the server's string
     * without parsing.
     */
    override val layouts: List<Layout> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("layouts")) {
                val layoutData = putData.getJSONArray("layouts")

                val r = ArrayList<Layout>()

                for (i in 0..<layoutData.length()) {
                    val jo = layoutData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val productId = jo.getInt("product_id")
                    val name = jo.getString("name")
                    val instagramCaption = jo.getString("instagram_caption")
                    val isMirrored = jo.getBoolean("is_mirrored")
                    val isListed = jo.getBoolean("is_listed")
                    // The has/isNull pair gives null for an absent or null password; any present
                    // value is read with getString.
                    val password =
                        if (jo.has("password") && !jo.isNull("password")) jo.getString("password") else null
                    val createdAt = jo.getString("created_at")

                    val layout =
                        Layout(
                            id,
                            productId,
                            name,
                            instagramCaption,
                            isMirrored,
                            isListed,
                            password,
                            createdAt
                        )
                    r.add(layout)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.leds, where each row ties an LED id to a product size and a hole, together with a
     * position.
     */
    override val leds: List<Led> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("leds")) {
                val ledData = putData.getJSONArray("leds")
                val r = ArrayList<Led>()

                for (i in 0..<ledData.length()) {
                    val jo = ledData.getJSONObject(i)

                    val ledId = jo.getInt("id")
                    val productSizeId = jo.getInt("product_size_id")
                    val holeId = jo.getInt("hole_id")
                    val position = jo.getInt("position")

                    val led = Led(ledId, productSizeId, holeId, position)
                    r.add(led)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * The table key is "product_sizes_layouts_sets". Each row joins a product size, a layout and a
     * set id with an image filename and a listing flag, all required.
     */
    override val productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("product_sizes_layouts_sets")) {
                val productSizeLayoutHoldSetData = putData.getJSONArray("product_sizes_layouts_sets")
                val r = ArrayList<ProductSizeLayoutHoldSet>()

                for (i in 0..<productSizeLayoutHoldSetData.length()) {
                    val jo = productSizeLayoutHoldSetData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val productSizeId = jo.getInt("product_size_id")
                    val layoutId = jo.getInt("layout_id")
                    val setId = jo.getInt("set_id")
                    val imageFilename = jo.getString("image_filename")
                    val isListed = jo.getBoolean("is_listed")

                    val productSizeLayoutHoldSet = ProductSizeLayoutHoldSet(
                        id,
                        productSizeId,
                        layoutId,
                        setId,
                        imageFilename,
                        isListed
                    )
                    r.add(productSizeLayoutHoldSet)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.sets into HoldSet values; hsm is read as a required integer and passed through
     * unchanged.
     */
    override val holdSets: List<HoldSet> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("sets")) {
                val setData = putData.getJSONArray("sets")

                val r = ArrayList<HoldSet>()

                for (i in 0..<setData.length()) {
                    val jo = setData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val name = jo.getString("name")
                    val hsm = jo.getInt("hsm")
                    val set = HoldSet(id, name, hsm)
                    r.add(set)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.shapes, where each row is just a required id and name.
     */
    override val shapes: List<Shape> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("shapes")) {
                val shapeData = putData.getJSONArray("shapes")
                val r = ArrayList<Shape>()
                for (i in 0..<shapeData.length()) {
                    val jo = shapeData.getJSONObject(i)
                    val id = jo.getInt("id")
                    val name = jo.getString("name")
                    val shape = Shape(id, name)
                    r.add(shape)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.holds, where each row is three required integers: its id, a set id and a shape id.
     */
    override val holds: List<Hold> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("holds")) {
                val holdData = putData.getJSONArray("holds")
                val r = ArrayList<Hold>()

                for (i in 0..<holdData.length()) {
                    val jo = holdData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val setId = jo.getInt("set_id")
                    val shapeId = jo.getInt("shape_id")
                    val hold = Hold(id, setId, shapeId)
                    r.add(hold)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.placements; each row places a hold on a hole within a layout with a rotation, and
     * only the default role is optional.
     */
    override val placements: List<Placement> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("placements")) {
                val placementData = putData.getJSONArray("placements")
                val r = ArrayList<Placement>()

                for (i in 0..<placementData.length()) {
                    val jo = placementData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val layoutId = jo.getInt("layout_id")
                    val holeId = jo.getInt("hole_id")
                    val holdId = jo.getInt("hold_id")
                    val rotation = jo.getInt("rotation")
                    // isNull treats a missing key like JSON null, so a placement without
                    // default_placement_role_id gets null instead of failing.
                    val defaultPlacementRoleId =
                        if (jo.isNull("default_placement_role_id")) null else jo.getInt("default_placement_role_id")
                    val placement = Placement(
                        id,
                        layoutId,
                        holeId,
                        holdId,
                        rotation,
                        defaultPlacementRoleId
                    )
                    r.add(placement)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.placement_roles; led_color and screen_color are kept as the raw strings sent, not
     * converted to colour values.
     */
    override val placementRoles: List<PlacementRole> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("placement_roles")) {
                val placementRoleData = putData.getJSONArray("placement_roles")
                val r = ArrayList<PlacementRole>()

                for (i in 0..<placementRoleData.length()) {
                    val jo = placementRoleData.getJSONObject(i)

                    val id = jo.getInt("id")
                    val productId = jo.getInt("product_id")
                    val position = jo.getInt("position")
                    val name = jo.getString("name")
                    val fullName = jo.getString("full_name")
                    val ledColor = jo.getString("led_color")
                    val screenColor = jo.getString("screen_color")
                    val placementRole = PlacementRole(
                        id,
                        productId,
                        position,
                        name,
                        fullName,
                        ledColor,
                        screenColor
                    )
                    r.add(placementRole)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.attempts, where each row is a required id, position and name.
     */
    override val attempts: List<Attempt> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("attempts")) {
                val jarr = putData.getJSONArray("attempts")
                val r = ArrayList<Attempt>()

                for (i in 0..<jarr.length()) {
                    val jo = jarr.getJSONObject(i)

                    val id = jo.getInt("id")
                    val position = jo.getInt("position")
                    val name = jo.getString("name")
                    val attempt = Attempt(id, position, name)
                    r.add(attempt)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.kits; kits carry a serial number string instead of an integer id, and both
     * timestamps stay as unparsed strings.
     */
    override val kits: List<Kit> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("kits")) {
                val kitData = putData.getJSONArray("kits")
                val r = ArrayList<Kit>()

                for (i in 0..<kitData.length()) {
                    val jo = kitData.getJSONObject(i)

                    val serialNumber = jo.getString("serial_number")
                    // A kit with no name, or a null name, gets null. The other five fields are
                    // required.
                    val name = if (jo.has("name") && !jo.isNull("name")) jo.getString("name") else null
                    val isAutoConnect = jo.getBoolean("is_autoconnect")
                    val isListed = jo.getBoolean("is_listed")
                    val createdAt = jo.getString("created_at")
                    val updatedAt = jo.getString("updated_at")
                    val kit = Kit(
                        serialNumber,
                        name,
                        isAutoConnect,
                        isListed,
                        createdAt,
                        updatedAt
                    )
                    r.add(kit)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.users, building for each user a set of permission strings next to the id, username
     * and creation time.
     */
    override val users: List<User> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("users")) {
                val userData = putData.getJSONArray("users")
                val r = ArrayList<User>()

                for (i in 0..<userData.length()) {
                    val jo = userData.getJSONObject(i)
                    // The LinkedHashSet keeps permissions in the order the server lists them and
                    // drops repeats. For example, ["a","b","a"] becomes {a, b}.
                    val permissions = LinkedHashSet<String>()
                    // A user with no permissions key gets an empty set. A present but null
                    // permissions value makes getJSONArray throw, because only the key's presence
                    // is checked.
                    if (jo.has("permissions")) {
                        val permissionsJson = jo.getJSONArray("permissions")
                        // The inner loop uses i1 so the outer row index i stays untouched.
                        for (i1 in 0..<permissionsJson.length()) {
                            permissions.add(permissionsJson.getString(i1))
                        }
                    }
                    val id = jo.getInt("id")
                    val username = jo.getString("username")
                    val createdAt = jo.getString("created_at")

                    val user = User(id, username, createdAt, permissions)
                    r.add(user)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.walls through wallFromJSONData rather than field by field, unlike the other
     * tables.
     */
    override val walls: List<Wall> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("walls")) {
                val wallData = putData.getJSONArray("walls")
                val r = ArrayList<Wall>()
                for (i in 0..<wallData.length()) {
                    val jo = wallData.getJSONObject(i)
                    val wall = wallFromJSONData(jo)
                    // A null result from wallFromJSONData is skipped, so the list can be shorter
                    // than the array. For example, five entries with one yielding null give four
                    // walls.
                    if (wall != null) {
                        r.add(wall)
                    }
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.wall_expungements. Unlike the PATCH entries read by wallExpungementRejections,
     * here the rejection code is optional and a creation time may be present.
     */
    override val wallExpungements: List<WallExpungement> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("wall_expungements")) {
                val r = ArrayList<WallExpungement>()
                val wallExpungementData = putData.getJSONArray("wall_expungements")
                for (i in 0..<wallExpungementData.length()) {
                    val jo = wallExpungementData.getJSONObject(i)
                    val wallUuid = jo.getString("wall_uuid")
                    // Both optional fields rely on isNull being true for an absent key as well as
                    // for JSON null, so either missing field becomes null.
                    val createdAt = if (jo.isNull("created_at")) null else jo.getString("created_at")
                    val rejectionCode = if (jo.isNull("rejection_reason_code")) null else jo.getInt("rejection_reason_code")
                    val wallExpungement = WallExpungement(wallUuid, createdAt, rejectionCode)
                    r.add(wallExpungement)
                }
                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Returns the array stored under the given key in PUT, or a new empty JSONArray when PUT or
     * that key is missing. Despite the name, it works for any table key.
     */
    private fun getClimbsHelper(tableName: String): JSONArray {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has(tableName)) {
                putData.getJSONArray(tableName)
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }
    }

    /**
     * Returns published and draft climb rows together as one raw JSONArray, logging how many of
     * each the reply held.
     */
    override val climbs: JSONArray get() {
        val climbs = getClimbsHelper("climbs")
        Log.d("<AuroraBoard>", "<CentralServerSyncResponseBody><getClimbs> There are ${climbs.length()} climbs in the server response.")
        val draftClimbs = getClimbsHelper("draft_climbs")
        Log.d("<AuroraBoard>", "<CentralServerSyncResponseBody><getClimbs> There are ${draftClimbs.length()} draft climbs in the server response.")

        // Draft rows are appended after the published rows. For example, three climbs and two
        // draft climbs give five entries, with the drafts at indices 3 and 4.
        for (i in 0..<draftClimbs.length()) {
            climbs.put(draftClimbs.getJSONObject(i))
        }

        return climbs
    }

    /**
     * Climb statistics are handed back as the raw JSON array for the caller to parse, or an empty
     * array when absent.
     */
    override val climbStats: JSONArray get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("climb_stats")) {
                putData.getJSONArray("climb_stats")
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }
    }

    /**
     * Reads PUT.beta_links; climb_uuid, link, is_listed and created_at are required, while the
     * other three fields may be null or missing.
     */
    override val betaLinks: List<BetaLink> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("beta_links")) {
                val betaLinkData = putData.getJSONArray("beta_links")
                val betaLinks = ArrayList<BetaLink>()
                for (i in 0..<betaLinkData.length()) {
                    val jo = betaLinkData.getJSONObject(i)
                    val climbUuid = jo.getString("climb_uuid")
                    val link = jo.getString("link")
                    // Each optional field uses isNull, which covers both an absent key and JSON
                    // null, so any of the three can be omitted from a row.
                    val foreignUsername = if (jo.isNull("foreign_username")) null else jo.getString("foreign_username")
                    val angle = if (jo.isNull("angle")) null else jo.getInt("angle")
                    val thumbnail = if (jo.isNull("thumbnail")) null else jo.getString("thumbnail")
                    val isListed = jo.getBoolean("is_listed")
                    val createdAt = jo.getString("created_at")
                    val betaLink = BetaLink(climbUuid, link, foreignUsername, angle, thumbnail, isListed, createdAt)
                    betaLinks.add(betaLink)
                }

                betaLinks
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Returns the PUT.ascents rows unparsed. These differ from the PATCH.ascents entries that
     * ascentRejections turns into rejection codes.
     */
    override val ascents: JSONArray get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("ascents")) {
                putData.getJSONArray("ascents")
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }
    }

    /**
     * Returns PUT.bids unparsed, or a new empty array when PUT or the key is missing.
     */
    override val bids: JSONArray get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("bids")) {
                putData.getJSONArray("bids")
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }
    }

    /**
     * Reads PUT.tags; each tag attaches a name to an entity by uuid for one user, and all four
     * fields are required.
     */
    override val tags: List<Tag> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("tags")) {
                val tagData = putData.getJSONArray("tags")
                val r = ArrayList<Tag>()

                for (i in 0..<tagData.length()) {
                    val jo = tagData.getJSONObject(i)

                    val entityUuid = jo.getString("entity_uuid")
                    val userId = jo.getInt("user_id")
                    val name = jo.getString("name")
                    val isListed = jo.getBoolean("is_listed")
                    val tag = Tag(entityUuid, userId, name, isListed)
                    r.add(tag)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Returns PUT.circuits as the raw array, or an empty one when absent, leaving row parsing to
     * the caller.
     */
    override val circuits: JSONArray get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("circuits")) {
                putData.getJSONArray("circuits")
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }
    }

    /**
     * Reads PUT.shared_syncs into pairs of table name and last_synchronized_at string, the
     * timestamp kept exactly as sent.
     */
    override val sharedSyncs: List<SharedSync> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("shared_syncs")) {
                val r = ArrayList<SharedSync>()
                val sharedSyncData = putData.getJSONArray("shared_syncs")
                for (i in 0..<sharedSyncData.length()) {
                    val jo = sharedSyncData.getJSONObject(i)
                    val tableName = jo.getString("table_name")
                    val lastSynchronizedAt = jo.getString("last_synchronized_at")
                    val sharedSync = SharedSync(tableName, lastSynchronizedAt)
                    r.add(sharedSync)
                }
                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }

    /**
     * Reads PUT.user_syncs, which are like the shared syncs but each pair is also tied to a user
     * id. Every field is required, so one incomplete entry throws for the whole list.
     */
    override val userSyncs: List<UserSync> get() {
        return if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("user_syncs")) {
                val r = ArrayList<UserSync>()
                val userSyncData = putData.getJSONArray("user_syncs")
                for (i in 0..<userSyncData.length()) {
                    val jo = userSyncData.getJSONObject(i)
                    val userId = jo.getInt("user_id")
                    val tableName = jo.getString("table_name")
                    val lastSynchronizedAt = jo.getString("last_synchronized_at")
                    val userSync = UserSync(userId, tableName, lastSynchronizedAt)
                    r.add(userSync)
                }

                r
            } else {
                ArrayList()
            }
        } else {
            ArrayList()
        }
    }
}
