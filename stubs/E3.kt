// Stand-in for the plugin channel holder that forwards values to its sink b.
package E3

class c_2(val b: Z3.g_2)
