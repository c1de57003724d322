/* Stand-in for gomobile's Java runtime (go.Seq); no Go object crosses into Java here. */
package go

object Seq {
    @JvmStatic
    fun touch() {}

    @JvmStatic
    fun trackGoRef(refnum: Int, obj: Proxy) {}

    @JvmStatic
    fun incGoRef(refnum: Int, obj: Proxy) {}

    interface Proxy {
        fun incRefnum(): Int
    }
}
