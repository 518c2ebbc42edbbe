// Stand-in for a listener the caller hands to M.q0_2.
package D2

interface l_2
