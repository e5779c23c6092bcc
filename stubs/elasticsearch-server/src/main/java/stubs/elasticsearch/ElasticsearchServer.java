// Stand-in for the Elasticsearch server, written for this project: an embedded OpenSearch node.
package stubs.elasticsearch;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

/**
 * Stand-in for the Elasticsearch server: an embedded single-node OpenSearch, which answers the
 * same REST API, bound to 127.0.0.1. Usage: {@code ElasticsearchServer [port] [folder]}, port 9200
 * and folder target/elasticsearch-server-data by default. It runs until killed.
 */
public final class ElasticsearchServer {

    private static final String Name = "elasticsearch-stand-in";

    /**
     * The node's plugin-taking constructor is protected.
     */
    private static final class StandInNode extends Node {
        StandInNode(final Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> Name),
                    List.of(Netty4Plugin.class), true);
        }
    }

    private ElasticsearchServer() {
    }

    public static void main(final String[] args) throws Exception {
        final String port = args.length > 0 ? args[0] : "9200";
        final Path home = Path.of(args.length > 1 ? args[1] : "target/elasticsearch-server-data").toAbsolutePath();
        final Settings settings = Settings.builder()
                .put("cluster.name", Name)
                .put("node.name", Name)
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", port)
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .build();
        final Node node = new StandInNode(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        node.start();
        // A node setting of the replica count is ignored; the cluster setting makes indexes green.
        node.client().admin().cluster().prepareUpdateSettings()
                .setPersistentSettings(Settings.builder().put("cluster.default_number_of_replicas", 0))
                .get();
        System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + port);
        new CountDownLatch(1).await();
    }
}
