package com.lanretro.elasticsearch.rest.support;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Strings;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.sniff.ElasticsearchNodesSniffer;
import org.elasticsearch.client.sniff.SniffOnFailureListener;
import org.elasticsearch.client.sniff.Sniffer;
import org.elasticsearch.client.sniff.SnifferBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base class for Elasticsearch client factories based on the REST API.
 * This produces either a {@code RestClient} or <code>RestHighLevelClient</code>.
 */
public abstract class BaseElasticsearchClientFactory<T extends Closeable> implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(
            BaseElasticsearchClientFactory.class);

    /**
     * We use this when we want to use SSL without the prying eyes of SSL verification.
     */
    private static class InsecureTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(
                X509Certificate[] x509Certificates,
                String s)
        {
        }

        @Override
        public void checkServerTrusted(
                X509Certificate[] x509Certificates,
                String s)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    private static void setupSSL(
            HttpAsyncClientBuilder httpClientBuilder,
            TrustManager[] trustManagers,
            boolean useHostnameVerification)
    {
        final SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
        } catch (GeneralSecurityException e) {
            throw new BadValueException("SSL problem", e);
        }
        httpClientBuilder.setSSLContext(sslContext);
        if (!useHostnameVerification) {
            // Skip hostname verification by using the "noop" verifier.
            httpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
    }

    /**
     * Creates a trust-store based on the path to a file containing one or more X.509
     * certificates.
     *
     * @param path Must not be null
     *
     * @return The value returned from {@link TrustManagerFactory#getTrustManagers()}.
     */
    private static TrustManager[] trustManagersFromPath(String path) {
        if (logger.isInfoEnabled()) {
            logger.info("Creating truststore based on X.509 certificate(s) at path: {}", path);
        }
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(path))) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int certNumber = 0;
            for (Certificate cert : cf.generateCertificates(inputStream)) {
                ++certNumber;
                X509Certificate x509Cert = (X509Certificate)cert;
                StringBuilder sb = new StringBuilder();
                sb.append("Certificate ").append(certNumber);
                X500Principal principal = x509Cert.getSubjectX500Principal();
                if (principal != null) {
                    sb.append(": ").append(principal.toString());
                }
                String alias = sb.toString();
                logger.info(alias);
                ks.setCertificateEntry(alias, x509Cert);
            }
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            trustManagerFactory.init(ks);
            if (logger.isInfoEnabled()) {
                logger.info("Using truststore containing {} X.509 certificate(s)", certNumber);
            }
            return trustManagerFactory.getTrustManagers();
        } catch (IOException e) {
            throw new BadValueException("Problem loading certificate file: " + path, e);
        } catch (GeneralSecurityException e) {
            throw new BadValueException("SSL problem with certificate file: " + path, e);
        }
    }

    /**
     * Provides a way for a subclass to customize the HTTP client.
     *
     * @param config The configuration provided at construction.
     * @param clientBuilder The HTTP client being constructed.
     */
    protected void customizeHttpClient(FlexMap config, HttpAsyncClientBuilder clientBuilder) {
    }

    /**
     * Builds the actual client. A subclass must implement this. This is called while the
     * factory is being constructed.
     *
     * @param config The same configuration that was supplied to this object at construction.
     * This need not be saved since {@link #useSSL()}, {@link #getHosts()}, and so on, are
     * available.
     *
     * @param clientBuilder The REST client builder to use when instantiating the client.
     *
     * @return Must not be null.
     */
    protected abstract T buildClient(FlexMap config, RestClientBuilder clientBuilder);

    /**
     * The low-level REST client that will be used by the client returned from
     * {@link #buildClient(FlexMap, RestClientBuilder)}. If the build did not have the
     * sniffer enabled, this need not be implemented. If the sniffer <i>was</i> enabled,
     * this must return the low-level client underlying the built client.
     *
     * @return Never null if the sniffer was enabled.
     */
    protected abstract RestClient getLowLevelClient();

    /**
     * Constructor. Synchronous. Blocks while building an Elasticsearch client.
     *
     * @param config The configuration. This must include entries for all of the
     * following configuration attribute names:
     * <pre>
     * hosts (string)
     * use_ssl (boolean)
     * </pre>
     * <p>See {@link #getHosts()} for the format of the hosts.
     * <p>See {@link #useSSL()} for a description of the meaning of the <code>use_ssl</code>
     * configuration option value.
     * </p>
     * <p>
     * These configuration entries can be provided, but are optional:
     * <pre>
     * username (string)
     * password (string)
     * use_ssl_verification (boolean) (default is true when not specified)
     * use_hostname_verification (boolean) (default is false when not specified)
     * trust_cert_path (string) (must be a valid path to a certificate .pem file)
     * use_sniffer (boolean) (default is false when not specified)
     * sniff_interval_millis (integer greater than zero)
     * sniff_after_failure_delay_millis (integer greater than zero)
     * sniff_request_timeout_millis (long greater than zero)
     * connect_timeout_millis (integer) (default 1000ms)
     * socket_timeout_millis (integer) (default 30000ms)
     * </pre>
     * <p>The username and password is used only for "Basic" authentication.</p>
     * <p>If using SSL verification fails, then use <code>trust_cert_path</code> to specify
     * the path to a certificate .pem file. This method takes precedence over
     * <code>use_ssl_verification = false</code> which is <i>not</i> secure.</p>
     * <p>The <code>connect_timeout_millis</code> and <code>socket_timeout_millis</code>
     * configuration attributes are applied to the request configuration.</p>
     * <p>When {@link #useSniffer()} is true, the following configuration fields are used:
     * <pre>
     * sniff_interval_millis
     * sniff_after_failure_delay_millis
     * sniff_request_timeout_millis
     * </pre>
     * <p>Each of these corresponds to a "set" method on the corresponding SnifferBuilder.
     *
     * @throws BadValueException if there is a problem with the configuration.
     */
    public BaseElasticsearchClientFactory(FlexMap config) {
        // The following may throw BadValueException
        this.useSSL = config.getRequiredBoolean("use_ssl");
        final String scheme = this.useSSL ? "https" : "http";
        this.trustCertPath = getTrustCertPath(config);
        this.useSSLVerification = config.getBoolean("use_ssl_verification", true);
        this.useHostnameVerification = config.getBoolean("use_hostname_verification", false);

        this.originalHosts = config.getRequiredString("hosts");
        final String[] hostSplits = originalHosts.split(",");
        final HttpHost[] httpHosts = new HttpHost[hostSplits.length];
        for (int i = 0; i < hostSplits.length; ++i) {
            final String[] hostSplit = hostSplits[i].trim().split(":");
            try {
                String host;
                int port;
                switch (hostSplit.length) {
                    case 1:
                        host = hostSplit[0];
                        port = 9200;
                        break;
                    case 2:
                        host = hostSplit[0];
                        port = Integer.parseInt(hostSplit[1]);
                        break;
                    default:
                        throw new BadValueException(String.format(
                                "Value of \"%s\" is invalid: %s",
                                config.scoped("hosts"),
                                originalHosts
                        ));
                }
                httpHosts[i] = new HttpHost(host, port, scheme);
            } catch (NumberFormatException e) {
                throw new BadValueException(
                        String.format(
                                "Port number in value of \"%s\" is invalid: %s",
                                config.scoped("hosts"),
                                originalHosts
                        ),
                        e);
            }
        }
        this.hosts = Collections.unmodifiableList(Arrays.asList(httpHosts));

        final RestClientBuilder restClientBuilder = RestClient.builder(httpHosts);

        restClientBuilder.setRequestConfigCallback(requestConfigBuilder -> {
            requestConfigBuilder.setConnectionRequestTimeout(0);

            int connectTimeout = config.getInteger("connect_timeout_millis", 1000);
            requestConfigBuilder.setConnectTimeout(connectTimeout);

            int socketTimeout = config.getInteger("socket_timeout_millis", 30 * 1000);
            requestConfigBuilder.setSocketTimeout(socketTimeout);

            return requestConfigBuilder;
        });

        this.username = config.getString("username");
        final CredentialsProvider credentialsProvider;
        if (this.username == null || this.username.isEmpty()) {
            credentialsProvider = null;
        } else {
            final String password = config.getString("password");
            credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(this.username, password));
        }

        final boolean useSniffer = config.getBoolean("use_sniffer", false);

        final SniffOnFailureListener sniffOnFailureListener = new SniffOnFailureListener();
        if (useSniffer) {
            restClientBuilder.setFailureListener(sniffOnFailureListener);
        }

        restClientBuilder.setHttpClientConfigCallback(httpAsyncClientBuilder -> {
            if (credentialsProvider != null) {
                httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }

            if (this.useSSL) {
                // SSL with truststore can optionally skip hostname verification
                // SSL without truststore can optionally skip SSL verification
                if (trustCertPath == null) {
                    if (useSSLVerification) {
                        logger.info("Using SSL with SSL verification.");
                    } else {
                        /*
                         * Ideally, a user would create a trust store based on certificate(s)
                         * used on the server, but at worst, will still trust the use of SSL.
                         */
                        logger.warn("Using SSL without SSL verification. Communication will be insecure.");
                        TrustManager[] trustManagers = new TrustManager[]{ new InsecureTrustManager() };
                        setupSSL(httpAsyncClientBuilder, trustManagers, false);
                    }
                } else {
                    if (useHostnameVerification) {
                        logger.info("Using SSL, trusting supplied certificate(s), with hostname verification");
                    } else {
                        logger.info("Using SSL, trusting supplied certificate(s), without hostname verification.");
                    }
                    setupSSL(
                            httpAsyncClientBuilder,
                            trustManagersFromPath(trustCertPath),
                            useHostnameVerification
                    );
                }
            } else {
                logger.warn("Not using SSL. Communication will be insecure.");
            }
            customizeHttpClient(config, httpAsyncClientBuilder);
            return httpAsyncClientBuilder;
        });

        this.client = buildClient(config, restClientBuilder);

        if (useSniffer) {
            RestClient restClient = getLowLevelClient();
            try {
                SnifferBuilder snifferBuilder = Sniffer.builder(restClient);
                Integer sniffIntervalMillis = config.getPositiveInteger("sniff_interval_millis");
                if (sniffIntervalMillis != null) {
                    snifferBuilder.setSniffIntervalMillis(sniffIntervalMillis);
                }
                Integer sniffAfterFailureDelayMillis = config.getPositiveInteger("sniff_after_failure_delay_millis");
                if (sniffAfterFailureDelayMillis != null) {
                    snifferBuilder.setSniffAfterFailureDelayMillis(sniffAfterFailureDelayMillis);
                }
                long sniffRequestTimeoutMillis = config.getPositiveLong(
                        "sniff_request_timeout_millis",
                        ElasticsearchNodesSniffer.DEFAULT_SNIFF_REQUEST_TIMEOUT);
                ElasticsearchNodesSniffer.Scheme hostsScheme = this.useSSL
                        ? ElasticsearchNodesSniffer.Scheme.HTTPS
                        : ElasticsearchNodesSniffer.Scheme.HTTP;
                snifferBuilder.setNodesSniffer(
                        new ElasticsearchNodesSniffer(
                                restClient,
                                sniffRequestTimeoutMillis,
                                hostsScheme));
                this.sniffer = snifferBuilder.build();
                sniffOnFailureListener.setSniffer(this.sniffer);
            } catch (RuntimeException e) {
                // The client is already built and running, and the caller never gets it to close.
                close();
                throw e;
            }
        } else {
            this.sniffer = null;
        }
    }

    private final boolean useSSL;

    /**
     * @return true if the Elasticsearch endpoint is being used over SSL (https), false otherwise
     */
    public final boolean useSSL() {
        return this.useSSL;
    }

    private final String trustCertPath;

    /**
     * @return The path to the certificate store to use, if any.
     */
    public final String getTrustCertPath() {
        return this.trustCertPath;
    }

    private final boolean useSSLVerification;

    /**
     * @return true if the SSL certificates presented by the server are verified (true by default).
     * This only applies if {@link #useSSL()} is true.
     */
    public final boolean useSSLVerification() {
        return this.useSSLVerification;
    }

    private final boolean useHostnameVerification;

    private final String originalHosts;

    /**
     * Returns a comma-separated list of hosts, where each host has this format:
     * <blockquote>
     * [host] ":" [port]
     * </blockquote>
     * If <i>port</i> is omitted, then 9200 is the default.
     *
     * @return as described above. Never null.
     */
    public final String getHosts() {
        return this.originalHosts;
    }

    private final List<HttpHost> hosts;

    /**
     * @return The computed list of hosts based on {@link #getHosts()}. This is
     * the list (unmodifiable) used to bootstrap the client. Never null.
     */
    public final List<HttpHost> getActualHosts() {
        return this.hosts;
    }

    private final String username;

    /**
     * @return The username being used by this client.
     */
    public final String getUsername() {
        return this.username;
    }

    private final Sniffer sniffer;

    /**
     * @return true if the sniffer was enabled, false otherwise.
     */
    public final boolean useSniffer() {
        return this.sniffer != null;
    }

    private final T client;

    /**
     * @return The client built by {@link #buildClient(FlexMap, RestClientBuilder)}.
     */
    public final T get() {
        return this.client;
    }

    /* Closeable interface */

    @Override
    public final void close() {
        if (this.sniffer != null) {
            logger.debug("Closing Elasticsearch Sniffer");
            this.sniffer.close();
        }
        logger.debug("Closing Elasticsearch Client");
        try {
            this.client.close();
        } catch (IOException e) {
            logger.warn("IOException caught while closing Elasticsearch Client: {}", Exceptions.details(e));
            logger.debug(e.getMessage(), e);
        }
    }

    private static String getTrustCertPath(FlexMap config) {
        final String value = config.getString("trust_cert_path");
        return (Strings.isEmpty(value)) ? null : value;
    }
}
// end class BaseElasticsearchClientFactory
