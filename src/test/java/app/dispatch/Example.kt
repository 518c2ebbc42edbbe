/*
 * Runs kinds 19 to 22 once each against a reply that prints. Each scan kind gets its own Scanner
 * because kind 21 clears pendingResult after replying. Kind 20 takes the error as owner and the
 * reply as payload.
 */
package app.dispatch

import channel.Reply
import scanner.AlreadyStartedException
import scanner.Scanner
import scanner.StartParameters

/** Runs the scanner replies (kinds 19 to 22) and prints what each hands to the caller's reply. */
fun main() {
    val reply = object : Reply {
        override fun success(result: Any?) = println("success: $result")

        override fun error(code: String, message: String?, details: Any?) = println("error $code: $message")
    }
    DispatchRunnable(19, reply, StartParameters(1280.0, 720.0, 0, 1L, 2)).run()
    DispatchRunnable(20, AlreadyStartedException(), reply).run()
    DispatchRunnable(21, Scanner(reply), listOf(mapOf("rawValue" to "12345"))).run()
    DispatchRunnable(22, Scanner(reply), "Scan failed").run()
}
