/*
 * Applies the owner's transform to each upstream page event and emits the converted event
 * downstream.
 */
package androidx.paging

import kotlinx.coroutines.flow.FlowCollector

public class PagingDataTransformsTransformMap7Collector2<T : Any, R : Any>(private val
    unsafeFlow: FlowCollector<PageEvent<R>>, private val `$owner`:
    PagingDataTransformsTransformMap7<T, R>) : FlowCollector<PageEvent<T>> {
  override suspend fun emit(value: PageEvent<T>) {
    // A failure in the transform propagates to the collecting coroutine.
    unsafeFlow.emit(`$owner`.transform(value))
  }
}
