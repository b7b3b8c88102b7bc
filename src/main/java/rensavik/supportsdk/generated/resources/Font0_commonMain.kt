/*
 * Declares each Poppins weight as a lazily created FontResource pointing at one .ttf file under
 * the MD directory. A collector function registers all of them by bare name into a map the caller
 * supplies.
 */
package rensavik.supportsdk.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/rensavik.supportsdk.generated.resources/"

/**
 * Names use underscores while files use hyphens, so Poppins_Bold resolves to
 * font/Poppins-Bold.ttf.
 */
val Res.font.Poppins_Bold: FontResource by lazy { FontResource("font:Poppins_Bold", setOf(
    ResourceItem(setOf(), "${MD}font/Poppins-Bold.ttf", -1, -1),
)) }

val Res.font.Poppins_Medium: FontResource by lazy { FontResource("font:Poppins_Medium", setOf(
    ResourceItem(setOf(), "${MD}font/Poppins-Medium.ttf", -1, -1),
)) }

val Res.font.Poppins_Regular: FontResource by lazy { FontResource("font:Poppins_Regular", setOf(
    ResourceItem(setOf(), "${MD}font/Poppins-Regular.ttf", -1, -1),
)) }

val Res.font.Poppins_SemiBold: FontResource by lazy { FontResource("font:Poppins_SemiBold", setOf(
    ResourceItem(setOf(), "${MD}font/Poppins-SemiBold.ttf", -1, -1),
)) }

/**
 * Reading each property here forces its lazy creation. The keys are the names without the "font:"
 * prefix.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("Poppins_Bold", Res.font.Poppins_Bold)
  map.put("Poppins_Medium", Res.font.Poppins_Medium)
  map.put("Poppins_Regular", Res.font.Poppins_Regular)
  map.put("Poppins_SemiBold", Res.font.Poppins_SemiBold)
}
