// Stand-in for the camera library's saved file results.
package v3

class a_2
