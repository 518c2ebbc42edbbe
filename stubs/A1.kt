// Stand-in for the plugin channel's event stream holder: i is the sink, null while nobody listens.
package A1

class b_2(var i: Z3.g_2?)
