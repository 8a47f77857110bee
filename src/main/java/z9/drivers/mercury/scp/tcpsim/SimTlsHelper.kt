/*
 * Builds an SSLContext whose identity is a freshly generated 256-bit EC key with a self-signed
 * certificate, kept in an in-memory PKCS12 key store. Every call makes a new key and certificate,
 * so no two contexts share them.
 */
package z9.drivers.mercury.scp.tcpsim

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * TLS for the simulator: both ends present a throwaway self-signed certificate and accept the
 * other's, since a simulated controller has no CA to check against.
 */
object SimTlsHelper {

    private val KEY_PASSWORD = CharArray(0)

    fun createSelfSignedSslContext(): SSLContext {
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=scp-tcp-sim")
        val now = System.currentTimeMillis()
        // The serial number is the current time in milliseconds. Validity starts a minute back, so
        // a peer whose clock is slightly behind sees the certificate as already valid, and it runs
        // for 365 days.
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000L),
                Date(now + 365L * 24 * 3600 * 1000), name, keyPair.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private))
        )
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            // load(null, null) initializes an empty key store, which must happen before
            // setKeyEntry.
            load(null, null)
            setKeyEntry("sim", keyPair.private, KEY_PASSWORD, arrayOf(certificate))
        }
        // The key manager is initialized with the same password the entry was stored under, which
        // it needs to recover the private key.
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, KEY_PASSWORD) }.keyManagers
        val acceptAny = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        // A null SecureRandom lets the provider use its default source.
        return SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(acceptAny), null) }
    }
}
