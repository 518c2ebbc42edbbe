// Stand-in for an owner of a coroutine scope h.
package z4

class o_2(val h: H4.A_2)
