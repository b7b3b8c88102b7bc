/*
 * Declares each drawable of the catalog as a lazily created DrawableResource. Its id carries a
 * "drawable:" prefix, and its single ResourceItem has an empty qualifier set and points at one
 * file under the MD directory. The collector function reads every property, which forces its
 * creation, and registers it under its bare name in a map the caller supplies.
 */
package rensavik.supportsdk.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri add, so item paths and direct reads
 * resolve to one directory.
 */
private const val MD: String = "composeResources/rensavik.supportsdk.generated.resources/"

val Res.drawable.bg_chat_screen: DrawableResource by lazy { DrawableResource("drawable:bg_chat_screen", setOf(
    ResourceItem(setOf(), "${MD}drawable/bg_chat_screen.png", -1, -1),
)) }

/**
 * The property and key use an underscore while the file path keeps the hyphen, as in
 * compose-multiplatform.xml.
 */
val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource("drawable:compose_multiplatform", setOf(
    ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
)) }

val Res.drawable.ic_camera: DrawableResource by lazy { DrawableResource("drawable:ic_camera", setOf(
    ResourceItem(setOf(), "${MD}drawable/ic_camera.xml", -1, -1),
)) }

val Res.drawable.ic_phone: DrawableResource by lazy { DrawableResource("drawable:ic_phone", setOf(
    ResourceItem(setOf(), "${MD}drawable/ic_phone.xml", -1, -1),
)) }

val Res.drawable.ic_screen_share: DrawableResource by lazy { DrawableResource("drawable:ic_screen_share", setOf(
    ResourceItem(setOf(), "${MD}drawable/ic_screen_share.xml", -1, -1),
)) }

val Res.drawable.ic_sticker: DrawableResource by lazy { DrawableResource("drawable:ic_sticker",
    setOf(
  ResourceItem(setOf(), "${MD}drawable/ic_sticker.xml", -1, -1),
)) }

/**
 * Keys drop the "drawable:" prefix, so "ic_camera" maps to the resource whose id is
 * "drawable:ic_camera". Because put replaces an existing entry, a repeated name keeps the last
 * value.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("bg_chat_screen", Res.drawable.bg_chat_screen)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("ic_camera", Res.drawable.ic_camera)
  map.put("ic_phone", Res.drawable.ic_phone)
  map.put("ic_screen_share", Res.drawable.ic_screen_share)
  map.put("ic_sticker", Res.drawable.ic_sticker)
}
