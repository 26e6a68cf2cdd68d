/*
 * Maps each source event through the owner's transform, then hands the result to the wrapped
 * downstream collector.
 */
package androidx.paging

import kotlinx.coroutines.flow.FlowCollector

internal class TransformInlinedMap4Collector<K : Any, V : Any>(
    private val collector: FlowCollector<PageEvent<V>>,
    private val owner: androidx.paging.TransformInlinedMap4<K, V>
) : FlowCollector<PageEvent<K>> {
	override suspend fun emit(value: PageEvent<K>) {
		// Events go through one at a time in order, and a throwing transform ends collection
		// before emit.
		return collector.emit(owner.transform(value))
	}
}
