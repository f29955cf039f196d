/*
 * Configures TLS sockets that come from the Conscrypt provider. The companion factory recognizes
 * these sockets and creates adapters for them. Each adapter turns on session tickets, offers ALPN
 * protocols and reads back the protocol that was negotiated.
 */
package app.tls

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import org.conscrypt.Conscrypt
import okhttp3.internal.platform.ConscryptPlatform

class ConscryptSocketAdapter : SocketAdapter {
    companion object {
        val factory: DelegatingSocketAdapter.SocketAdapterFactory = object : DelegatingSocketAdapter.SocketAdapterFactory {
            override fun matchesSocket(sslSocket: SSLSocket): Boolean {
                // Unlike the instance check, this also requires Conscrypt to be usable on this
                // platform.
                return ConscryptPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)
            }

            override fun createAdapter(sslSocket: SSLSocket): SocketAdapter {
                // The socket is not inspected, and each call returns a fresh adapter.
                return ConscryptSocketAdapter()
            }
        }
    }

    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(sslSocket)
    }

    override fun selectedProtocol(sslSocket: SSLSocket): String? {
        // A socket from another provider yields null rather than an error.
        return if (matchesSocket(sslSocket)) {
            Conscrypt.getApplicationProtocol(sslSocket)
        } else null
    }

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        if (matchesSocket(sslSocket)) {
            Conscrypt.setUseSessionTickets(sslSocket, true)
            // Converts the protocol list into ALPN name strings for the handshake offer.
            val names = okhttp3.internal.platform.Platform.alpnProtocolNames(protocols)
            Conscrypt.setApplicationProtocols(sslSocket, names.toTypedArray())
        }
    }

    override fun isSupported(): Boolean {
        return ConscryptPlatform.isSupported
    }
}
