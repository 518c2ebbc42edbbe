// Stand-in for the barcode scanner: o is the pending reply of the running scan.
package B

class d_2(var o: Y3.r_2?)
