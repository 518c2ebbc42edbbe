// Stand-in for the barcode scanner's start parameters: size, torch state, texture id, camera count.
package M3

class d_2(val a: Double, val b: Double, val c: Int, val d: Long, val e: Int)
