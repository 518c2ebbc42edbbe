// Stand-in for the barcode scanner, its start parameters and its start errors.
package scanner

import channel.Reply

// pendingResult is the reply of the running scan.
class Scanner(var pendingResult: Reply?)

class StartParameters(val width: Double, val height: Double, val torchState: Int, val textureId: Long, val numberOfCameras: Int)

class AlreadyStartedException : Exception()

class CameraSetupException : Exception()

class NoCameraException : Exception()
