/*
 * Maps each page event from the upstream flow through a suspend transform, lazily, whenever this
 * flow is collected.
 */
package androidx.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class PagingDataTransformsTransformMap6<T : Any, R : Any>(private val unsafeTransform: Flow<PageEvent<T>>, internal val transform: suspend (PageEvent<T>) -> PageEvent<R>) : Flow<PageEvent<R>> {
  override suspend fun collect(collector: FlowCollector<PageEvent<R>>) {
    // Each collect call starts its own upstream collection.
    unsafeTransform.collect(PagingDataTransformsTransformMap6Collector2<T, R>(collector, this))
  }
}
