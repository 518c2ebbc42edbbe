// Stand-in for a lifecycle value that SessionOwner.Target takes.
package androidx.lifecycle

class z_2
