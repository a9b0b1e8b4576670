/*
 * Protection settings derived from an account's features and the choices saved in Store.
 */
package com.velrarel.desktop

data class SecurityOptions(
    val dnsProtect: Boolean = true,
    val ipLeak: Boolean = true,
    val webrtc: Boolean = true,
    val exclude: Set<String> = emptySet(),
) {
    companion object {
        /**
         * A disabled feature forces a fixed value: DNS protection on, IP-leak and WebRTC
         * protection off, and no exclusions. Otherwise the stored choice wins over the feature
         * default. A null account uses Features().
         */
        fun from(acc: Account?): SecurityOptions {
            val f = acc?.features ?: Features()
            return SecurityOptions(
                dnsProtect = if (f.dns) (Store.dnsProtect ?: f.dnsDefault) else true,
                ipLeak = if (f.ipleak) (Store.ipLeak ?: f.ipleakDefault) else false,
                webrtc = if (f.webrtc) (Store.webrtc ?: f.webrtcDefault) else false,
                exclude = if (f.split && Store.splitOn) Store.splitApps else emptySet(),
            )
        }
    }
}
