// Stand-in for a lifecycle value that M.G_2.Target takes.
package androidx.lifecycle

class z_2
