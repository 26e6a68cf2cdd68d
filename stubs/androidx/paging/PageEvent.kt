// Stand-in: androidx.paging.PageEvent is internal to paging-common (which stays off the class
// path), and the first commit's public paging transforms name it, so it is declared public here.
package androidx.paging

/** An event of a paged stream: the item pages it carries. */
public class PageEvent<T : Any>(val pages: List<List<T>> = emptyList())
