// Stand-in for an owner of a coroutine scope h.
package z4

import kotlinx.coroutines.CoroutineScope

class o_2(val h: CoroutineScope)
