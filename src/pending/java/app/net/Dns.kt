/*
 * Exposes one shared SystemDns instance as the static field Dns.SYSTEM.
 */
package app.net

interface Dns {
    companion object {
        @JvmField
        val SYSTEM: SystemDns = SystemDns()
    }
}
