package component

import dagger.hilt.internal.GeneratedComponentManager

/** A view that holds its Hilt component (Hilt's generated-component manager). */
typealias ComponentSource = GeneratedComponentManager<Any>
