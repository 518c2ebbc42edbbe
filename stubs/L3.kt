// Stand-in for the barcode scanner's start errors (package L3).
package L3

class a_2 : Exception()

class c_2 : Exception()

class p : Exception()
