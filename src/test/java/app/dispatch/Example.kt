package app.dispatch

/** Runs the scanner replies (kinds 19 to 22) and prints what each hands to the caller's reply. */
fun main() {
    val reply = object : Y3.r_2 {
        override fun b(result: Any?) = println("success: $result")

        override fun a(code: String, message: String?, details: Any?) = println("error $code: $message")
    }
    DispatchRunnable(19, reply, M3.d_2(1280.0, 720.0, 0, 1L, 2)).run()
    DispatchRunnable(20, L3.a_2(), reply).run()
    DispatchRunnable(21, B.d_2(reply), listOf(mapOf("rawValue" to "12345"))).run()
    DispatchRunnable(22, B.d_2(reply), "Scan failed").run()
}
