package androidx.paging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits each event of [flow] after passing it through [transform].
internal class TransformInlinedMap4<K : Any, V : Any> (
    private val flow: Flow<PageEvent<K>>,
    val transform: suspend (value: PageEvent<K>) -> PageEvent<V>
) : Flow<PageEvent<V>> {
	override suspend fun collect(collector: FlowCollector<PageEvent<V>>) {
		// Each collection wraps a fresh collector.
		flow.collect(TransformInlinedMap4Collector(collector, owner=this))
	}
}
