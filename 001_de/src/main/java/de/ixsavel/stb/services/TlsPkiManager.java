/*
 * Keeps a TLS client certificate renewed. When checks are enabled, a timer first fires one minute
 * after startup and then once a day at a configured time in the system time zone. Each check
 * compares the stored certificate's remaining validity with a configured limit and, if too short,
 * requests a new one. A request makes a fresh key pair and a CSR, and POSTs the PEM to the
 * certificate server over HTTPS with mutual TLS and optional Basic auth. The first PEM object in
 * the reply is stored with the new private key under the TLS client alias.
 */
package de.ixsavel.stb.services;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.AbstractIdleService;

import de.ixsavel.stb.api.CertificateType;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.errors.InvalidServiceArgumentException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.ws.rs.core.Response;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsPkiManager extends AbstractIdleService {

    private static final Logger logger = LoggerFactory.getLogger(TlsPkiManager.class);

    private final ApplicationConfig config;
    private final CertificateManager certificateManager;
    private final SystemConfigurationService systemConfigurationService;
    /**
     * Not final because each reschedule cancels this timer and puts a new one here, so shutDown
     * always cancels whichever timer is current.
     */
    private Timer tlsCheckTimer;


    public TlsPkiManager(final ApplicationConfig config,
                         final CertificateManager certificateManager,
                         final SystemConfigurationService systemConfigurationService) {
        this.config = config;
        this.certificateManager = certificateManager;
        this.systemConfigurationService = systemConfigurationService;
        tlsCheckTimer = new Timer("tls-check");
    }


    @Override
    protected void startUp() throws Exception {
        if (config.certTlsCheckEnabled()) {
            // The first check runs once after 60000 ms, and each run schedules the next one, so
            // the checks form a chain of one-shot tasks.
            tlsCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkTlsClientCertificate();
                    scheduleTlsClientCertificateCheck();
                }
            }, 60000L);
        }
    }


    @Override
    protected void shutDown() throws Exception {
        tlsCheckTimer.cancel();
        tlsCheckTimer.purge();
    }


    private void scheduleTlsClientCertificateCheck() {
        // This runs inside the old timer's task; Timer.cancel lets the task that is running
        // finish, so the check that called it is not cut short.
        tlsCheckTimer.cancel();
        tlsCheckTimer = new Timer();

        // Always the next calendar day, even if today's check time has not yet passed: with a
        // check time of 03:00, a run at 00:01 startup plus one minute schedules 03:00 tomorrow.
        final LocalDateTime dateTime = LocalDate.now().plusDays(1).atTime(config.certTlsCheckTime());
        // The local time is read in the configured system time zone, not the JVM default.
        final Date scheduleDate = Date.from(ZonedDateTime.of(dateTime, systemConfigurationService.getTimeZone()).toInstant());
        logger.debug("Schedule the next TLS client certificate,  at {}", dateTime);

        tlsCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkTlsClientCertificate();
                scheduleTlsClientCertificateCheck();
            }
        }, scheduleDate);
    }

    private void checkTlsClientCertificate() {
        try {
            final X509Certificate cert = certificateManager.getCertificate(CertificateType.STB, CertificateManager.TLS_CLIENT_ALIAS);
            if (cert == null) {
                logger.debug("No tls client certificate stored, nothing to check");
                return;
            }

            final ZonedDateTime notAfter = cert.getNotAfter().toInstant().atZone(systemConfigurationService.getTimeZone());
            // Example: with a 30-day renew limit and a certificate expiring in 20 days, 20 days <
            // 30 days, so it renews. An expired certificate gives a negative duration and also
            // renews.
            if (Duration.between(ZonedDateTime.now(), notAfter).compareTo(config.certTlsRenewLimit()) < 0) {
                // Null credentials send no Authorization header, so the request authenticates only
                // with the client certificate already stored.
                requestTlsClientCertificate(null, null);
            }
        } catch (InvalidServiceArgumentException ex) {
            // Catching here lets run() go on to schedule the next check.
            logger.info("Failed to check the TLS client certificate {}", ex.getMessage());
        }
    }


    public void requestTlsClientCertificate(String tlsUsername, String tlsPassword) {
        try {
            // A new key pair is made on every request; its private key is stored only if the
            // server returns a PEM certificate.
            final KeyPair pair = certificateManager.generateKeyPair(config.certTlsECParam());
            final String csrPem = certificateManager.getTlsClientCertificateRequest(pair);

            final URL url = config.tlsCertServerUrl();
            URLConnection urlConnection = url.openConnection();

            // if the actual SocketConnection is over SSL we may have to use
            // the SSLSocketFactory to setup ssl mutual authentication
            final HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
            // The key managers present the current client certificate for mutual authentication.
            httpsUrlConnection.setSSLSocketFactory(getTlsClientSocketFactory());

            httpsUrlConnection.setDoOutput(true);
            httpsUrlConnection.setRequestMethod("POST");
            // Basic auth is added only when both username and password are non-empty.
            if (!Strings.isNullOrEmpty(tlsUsername) && !Strings.isNullOrEmpty(tlsPassword)) {
                final String encoded = Base64.getEncoder().encodeToString((tlsUsername + ":" + tlsPassword).getBytes(StandardCharsets.UTF_8));
                httpsUrlConnection.setRequestProperty("Authorization", "Basic " + encoded);
            }
            httpsUrlConnection.setRequestProperty("Content-Type", "plain/text");

            BufferedWriter httpRequestBodyWriter = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.US_ASCII));
            httpRequestBodyWriter.write(csrPem);
            // Closing the writer ends the request body; getResponseCode then sends the request and
            // reads the status.
            httpRequestBodyWriter.close();

            // Any status other than 200, including other 2xx codes, fails, and the HTTP status is
            // carried into the exception.
            if (httpsUrlConnection.getResponseCode() != 200) {
                logger.error("Could not get the TLS certificate from the server: {} {}", httpsUrlConnection.getResponseCode(), httpsUrlConnection.getResponseMessage());
                throw new InvalidServiceArgumentException("Could not get the TLS certificate from the server", Response.Status.fromStatusCode(httpsUrlConnection.getResponseCode()));
            }

            final BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.US_ASCII));
            final StringBuilder response = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                // readLine drops line terminators, so a newline is re-added to keep the PEM lines
                // intact for PemReader.
                response.append(inputLine).append("\n");
            }
            in.close();
            logger.info("Response:\n{}", response);

            PemReader reader = new PemReader(new StringReader(response.toString()));
            // Only the first PEM block is read; null means the body had no PEM block at all.
            PemObject po = reader.readPemObject();
            if (po == null) {
                logger.error("The answer of the server holds no PEM certificate");
                throw new InvalidServiceArgumentException("Could not get the TLS certificate from the server");
            }

            // po.getContent() is the decoded DER certificate bytes from the PEM block.
            certificateManager.storeKeypair(CertificateManager.TLS_CLIENT_ALIAS, pair.getPrivate(), po.getContent());
        } catch (IOException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | KeyStoreException e) {
            logger.error("Internal error creating a tls certificate request {}", e.getMessage());
            // Checked failures become a generic exception; their detail is only logged.
            throw new InvalidServiceArgumentException("Internal error creating the certificate");
        }
    }

    private SSLSocketFactory getTlsClientSocketFactory() {
        try {
            // Built fresh for each request, so it uses whatever key and trust material the
            // certificate manager holds at that moment.
            SSLContext clientContext = SSLContext.getInstance("TLSv1.2");
            clientContext.init(certificateManager.getTlsClientKeyManagerFactory().getKeyManagers(),
                    certificateManager.getTlsClientTrustManagerFactory().getTrustManagers(),
                    new SecureRandom());
            return clientContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            logger.error("Internal error creating the truststore for the tls-client certificate ", e);
            throw new InvalidServiceArgumentException("Internal error creating the tls certificate");
        }
    }


    public boolean isTlsRootCertificateSet() {
        return certificateManager.isTlsRootCertificateSet();
    }

    public boolean hasValidTlsClientCertificate() {
        return certificateManager.isTlsClientCertificateSet();
    }

}
