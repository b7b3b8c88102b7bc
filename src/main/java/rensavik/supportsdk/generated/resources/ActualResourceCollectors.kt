/*
 * Builds, once per resource kind, a lookup from bare resource name to resource object for the Res
 * catalog. Each map is created on first access by its lazy delegate and reused afterwards. The
 * drawable and font maps are filled by the collector functions. The string, string-array and
 * plural maps are never filled, so they stay empty.
 */
package rensavik.supportsdk.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by 
    lazy {
      val map = mutableMapOf<String, DrawableResource>()
      _collectCommonMainDrawable0Resources(map)
      map
    }

/**
 * Nothing is collected here, so any lookup by name returns null.
 */
internal val Res.allStringResources: Map<String, StringResource> by
    lazy {
      val map = mutableMapOf<String, StringResource>()
      map
    }

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by
    lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      map
    }

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by
    lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      map
    }

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by
    lazy {
      val map = mutableMapOf<String, FontResource>()
      _collectCommonMainFont0Resources(map)
      map
    }
