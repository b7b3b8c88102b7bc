/*
 * Res is the catalog's root: readBytes and getUri prepend the package resource directory to a
 * relative path, and the nested objects serve as receivers for the per-kind extension properties.
 */
package rensavik.supportsdk.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * A path such as "drawable/ic_camera.xml" is joined to the full composeResources prefix before
   * loading.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/rensavik.supportsdk.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/rensavik.supportsdk.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
